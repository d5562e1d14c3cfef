package app.scan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Waits briefly on a scan stage, then moves the scan on to its next stage
suspend fun ScanStateDelay(stage: MutableState<ScanState>, progress: MutableState<Int>){
    // Any other stage returns at once, with no wait.
    when(stage.value){
        ScanState.FRONT_SCAN -> {
            delay(2000L)
            stage.value = ScanState.FRONT_CAPTURED
        }
        ScanState.BACK_SCAN -> {
            delay(2000L)
            // Reset so the back scan's progress starts from zero.
            stage.value = ScanState.SCANNING_BACK
            progress.value = 0
        }
        else -> return
    }
}
