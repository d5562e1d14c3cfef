package app.scan

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.dallefen.ghanacardsdk.DalmeLiaSDK

fun FrontCapture(
    onCapture:      (Bitmap) -> Unit,
    frontBitmap:    MutableState<Bitmap?>,
    stage:          MutableState<ScanState>,
    hitCount:       MutableState<Int>,
    busy:           MutableState<Boolean>,
    context:        Context,
    captureRef:     State<ImageCapture?>
){
    fun onBitmap(bitmap: Bitmap?){
        // A failed capture (no bitmap) only clears busy: the stage stays, so scanning goes on.
        if (bitmap == null) { busy.value = false; return }
        frontBitmap.value = bitmap
        DalmeLiaSDK.setDebugFrontBitmap(bitmap)
        onCapture(bitmap)
        stage.value   = ScanState.FRONT_DETECTED
        hitCount.value = 0
        // busy is cleared here, after a bitmap arrives, or above when the capture failed.
        busy.value    = false
    }
    // With no ImageCapture bound yet, nothing is taken and the state stays unchanged.
    captureRef.value?.takePicture(
        ContextCompat.getMainExecutor(context),
        CaptureCallback(::onBitmap)
    )
}
