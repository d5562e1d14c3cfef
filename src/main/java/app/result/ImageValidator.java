/*
 * Checks a bitmap's size and whether it has been recycled, and returns either the shared valid
 * result or an invalid result with a message. The checks run in order and the first one that fails
 * decides the result.
 */
package app.result;

import android.graphics.Bitmap;
import android.util.Log;

public final class ImageValidator {
   private static final int MAX_IMAGE_DIMENSION = 8000;
   private static final int MIN_IMAGE_DIMENSION = 200;
   private static final String TAG = "ImageValidator";

   public static ValidationResult validate(final Bitmap bitmap) {
      // Both sides must be at least 200 pixels, so 200x200 passes and 199x4000 fails with "Image
      // too small: 199x4000".
      if (bitmap.getWidth() < MIN_IMAGE_DIMENSION || bitmap.getHeight() < MIN_IMAGE_DIMENSION) {
         return new InvalidResult("Image too small: " + bitmap.getWidth() + "x" + bitmap.getHeight());
      }
      // The upper limit is inclusive: 8000x8000 passes, while 8001 on either side fails.
      if (bitmap.getWidth() > MAX_IMAGE_DIMENSION || bitmap.getHeight() > MAX_IMAGE_DIMENSION) {
         return new InvalidResult("Image too large: " + bitmap.getWidth() + "x" + bitmap.getHeight());
      }
      if (bitmap.isRecycled()) {
         return new InvalidResult("Bitmap has been recycled");
      }
      Log.d(TAG, "Image validation passed: " + bitmap.getWidth() + "x" + bitmap.getHeight());
      return ValidResult.INSTANCE;
   }
}
