package app.result;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public abstract class BitmapEncoder {
    /**
     * JPEG at quality 85. Base64.DEFAULT wraps lines. Any failure is logged and gives an empty
     * string.
     */
    public static String encodeToBase64(Bitmap bitmap) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            byte[] byteArray = stream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("ImageUtils", "Failed to convert bitmap to base64: " + e.getMessage());
            return "";
        }
    }
}
