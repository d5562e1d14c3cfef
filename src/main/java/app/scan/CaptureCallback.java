/*
 * Turns a camera capture into an upright bitmap and passes it to the callback, or passes null on
 * error. The first plane's bytes are decoded as a compressed image and rotated by the reported
 * degrees, and the image is closed before the callback runs.
 */
package app.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;

public final class CaptureCallback extends ImageCapture.OnImageCapturedCallback {
   public final Function1 callback;

   public CaptureCallback(
         final Function1 callback) {
      this.callback = callback;
   }

   public void onCaptureSuccess(final ImageProxy image) {
      final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
      // The array holds exactly the remaining bytes, and the get call moves the buffer's position
      // past them.
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      final float rotation = (float)image.getImageInfo().getRotationDegrees();
      // Rotate the captured frame upright according to the reported rotation
      if (rotation != 0.0F) {
         final Matrix matrix = new Matrix();
         matrix.postRotate(rotation);
         // At 90 or 270 degrees the width and height swap, so 4000x3000 becomes 3000x4000; true
         // turns on filtering.
         bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      }

      // The bytes were already copied, so closing the image here leaves the bitmap unaffected.
      image.close();
      this.callback.invoke(bitmap);
   }

   public void onError(final ImageCaptureException exception) {
      Log.e("Scanner", "Capture error: " + exception.getMessage());
      // A failed capture still answers, with no bitmap, so the caller can go on scanning.
      this.callback.invoke(null);
   }
}
