/*
 * Crops a bitmap down to the region around the text that ML Kit text recognition finds in it.
 * cropCardFromBitmap starts recognition, and its success listener passes the recognized Text to
 * cropToCard. cropToCard joins every block's bounding box, pads the result and clamps it to the
 * bitmap. The caller's callback receives the cropped Bitmap, or null when there is no text, the
 * area is empty, recognition fails or setup throws.
 */
package app.card;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class CardCropper {
    public static final Unit cropToCard(Function1 callback, Bitmap bitmap, Text result) {
        // The extremes start inverted (left and top at the far edge, right and bottom at 0) so
        // that the first real box replaces them through min and max.
        int left = bitmap.getWidth();
        int top = bitmap.getHeight();
        int right = 0;
        int bottom = 0;

        List<Text.TextBlock> blocks = result.getTextBlocks();
        if (blocks.isEmpty()) {
            Log.e("CardCropper", "No text found in image.");
            callback.invoke(null);
            return Unit.INSTANCE;
        } else {
            for (Text.TextBlock block : blocks) {
                Rect box = block.getBoundingBox();
                // Blocks without a bounding box are skipped. If no block has one, the inverted
                // start values survive, the width and height come out negative, and the callback
                // gets null.
                if (box != null) {
                    left = Math.min(left, box.left);
                    top = Math.min(top, box.top);
                    right = Math.max(right, box.right);
                    bottom = Math.max(bottom, box.bottom);
                }
            }

            // Crop rect dimensions: pad the combined text bounds, more on the left than on the right
            int cropTop = Math.max(0, top - (int) ((bottom - top) * 0.05));
            // Example for text spanning x 100..500: left pad 128, right pad 48, giving -28..548
            // before clamping to the bitmap.
            int cropBottom = Math.min(bitmap.getHeight(), bottom + (int) ((bottom - top) * 0.05));
            int cropLeft = Math.max(0, left - (int) ((right - left) * 0.32));
            int cropRight = Math.min(bitmap.getWidth(), right + (int) ((right - left) * 0.12));
            // Sizes come from the clamped edges, so padding cut off at the border shrinks the
            // crop. For example, text rows 200..300 get 5 px of padding on each side, giving
            // 195..305 and a height of 110.
            int cropHeight = cropBottom - cropTop;
            int cropWidth = cropRight - cropLeft;

            // createBitmap rejects a zero or negative size, so this check is where empty or
            // inverted bounds end up as null.
            if (cropWidth > 0 && cropHeight > 0) {
                Bitmap cropped = Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight);
                callback.invoke(cropped);
                return Unit.INSTANCE;
            } else {
                callback.invoke(null);
                return Unit.INSTANCE;
            }
        }
    }

    public static final void notifySuccess(Function1 callback, Object result) {
        callback.invoke(result);
    }

    public static final void notifyFailure(Function1 callback, Exception e) {
        Log.e("CardCropper", "ML Kit failed: " + e.getMessage());
        callback.invoke(null);
    }

    public static void cropCardFromBitmap(final Bitmap bitmap, final Function1 callback) {
        try {
            InputImage inputImage = InputImage.fromBitmap(bitmap, 0);
            // A new recognizer is created for each call and closed in the completion listener,
            // which runs after success or failure alike.
            TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            recognizer.process(inputImage).addOnSuccessListener((result) -> {
                cropToCard(callback, bitmap, result);

            }).addOnFailureListener((e) -> {
                notifyFailure(callback, e);
                    }).addOnCompleteListener((task) -> recognizer.close());
        } catch (Exception e) {
            // Catches only exceptions thrown while setting up recognition; errors during
            // processing arrive through the failure listener instead.
            e.printStackTrace();
            callback.invoke(null);
        }
    }
}
