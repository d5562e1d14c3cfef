/*
 * Takes a picture through the shared ImageCapture and sends it, with the stored front bitmap, to
 * the card processor, whose result reaches onResult on the main thread.
 */
package app.scan

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import app.card.CardProcessor
import com.dallefen.ghanacardsdk.model.DalmeLiaResult

fun FrontDetection(
    processor:      CardProcessor,
    stage:          MutableState<ScanState>,
    hitCount:       MutableState<Int>,
    locked:         MutableState<Boolean>,
    bitmapRef:      State<Bitmap?>,
    onResult:       (DalmeLiaResult) -> Unit,
    context:        Context,
    captureRef:     State<ImageCapture?>
){
    // A failed capture (no bitmap) resets hitCount and locked and keeps the stage.
    fun runDetection(bitmap: Bitmap?){
        // The stage moves to PROCESSING only when the capture yields a bitmap.
        if (bitmap != null) stage.value = ScanState.PROCESSING
        hitCount.value = 0
        locked.value = false
        val front = bitmapRef.value
        // Both images are needed; without a front bitmap nothing is processed, though the stage is
        // already PROCESSING.
        if(front != null && bitmap != null){
            // Posting to the main looper runs onResult on the main thread.
            processor.processAsync(front, bitmap){ result ->
                Handler(Looper.getMainLooper()).post { onResult(result) }
            }
        }
    }
    // With no ImageCapture bound, nothing is captured and no state changes.
    captureRef.value?.takePicture(
        ContextCompat.getMainExecutor(context),
        CaptureCallback(::runDetection)
    )}
