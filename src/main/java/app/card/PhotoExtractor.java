/*
 * Turns a face-detection outcome into a single callback call: the first face bitmap on success, or
 * null when there are no portraits or detection fails.
 */
package app.card;

import android.graphics.Bitmap;
import android.util.Log;

import kotlin.jvm.functions.Function1;

public final class PhotoExtractor  {

    public final Function1 callback;

    public PhotoExtractor(Function1 callback) {
        super();
        this.callback = callback;
    }

    public final void handleResult(FaceDetectionResult result) {
        if (!result.facePortraits.isEmpty()) {
            // Only the first portrait is used; any others in the list are ignored.
            Bitmap croppedFace = result.facePortraits.get(0).face;
            Log.d("PhotoExtractor", "Viola face extracted: " + croppedFace.getWidth() + "x" + croppedFace.getHeight());
            this.callback.invoke(croppedFace);
        } else {
            Log.w("PhotoExtractor", "No face portraits in result");
            this.callback.invoke(null);
        }
    }

    /**
     * The failure value is not inspected; only the message is logged.
     */
    public final void handleError(FaceDetectionFailure failure, String message) {
        Log.w("PhotoExtractor", "Viola face detection failed: " + message);
        this.callback.invoke(null);
    }
}
