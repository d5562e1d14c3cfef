/*
 * Calls the scan helpers FrontCapture, FrontDetection, ScanStateDelay and ExecutorDisposable
 * directly, outside any screen, with mutableStateOf holders as the state they update. Lens.scene
 * decides what the shared ImageCapture returns; with no scene set, the capture fails. The @After
 * method clears the scene so each test starts with an empty lens.
 */
package app.scan

import android.graphics.Bitmap
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.camera.core.Lens
import androidx.compose.runtime.mutableStateOf
import app.card.CardProcessor
import com.dallefen.ghanacardsdk.DalmeLiaSDK
import com.dallefen.ghanacardsdk.DalmeLiaScannerActivity
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.Cards
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ScanHelpersTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * One ImageCapture in a state holder is passed to both capture helpers.
     */
    private val capture = mutableStateOf<ImageCapture?>(ImageCapture.Builder().build())

    @After
    fun noScene() {
        Lens.scene = null
    }

    @Test
    fun frontCaptureKeepsTheStillAndFrontDetectionReadsTheCard() {
        val front = Cards.front()
        Lens.scene = front
        val frontBitmap = mutableStateOf<Bitmap?>(null)
        val stage = mutableStateOf(ScanState.SCANNING_FRONT)
        val retries = mutableStateOf(3)
        val busy = mutableStateOf(true)
        var captured: Bitmap? = null
        // On success FrontCapture hands the still to the callback, to frontBitmap and to
        // DalmeLiaSDK.debugFrontBitmap, moves the stage to FRONT_DETECTED, resets retries from 3
        // to 0 and clears busy.
        FrontCapture({ captured = it }, frontBitmap, stage, retries, busy, context, capture)
        Cards.waitUntil { captured != null }
        assertSame(captured, frontBitmap.value)
        assertSame(captured, DalmeLiaSDK.debugFrontBitmap)
        assertEquals(front.width, captured!!.width)
        assertEquals(ScanState.FRONT_DETECTED, stage.value)
        assertEquals(0, retries.value)
        assertFalse(busy.value)

        Lens.scene = Cards.back()
        val count = mutableStateOf(5)
        val flag = mutableStateOf(true)
        var result: DalmeLiaResult? = null
        var onMain = false
        val processor = CardProcessor(Robolectric.buildActivity(DalmeLiaScannerActivity::class.java).get())
        // With the back in view, FrontDetection reads both sides: the stage goes to PROCESSING,
        // the count drops from 5 to 0, the flag is cleared, and the result is delivered on the
        // main looper.
        FrontDetection(processor, stage, count, flag, frontBitmap, {
            result = it
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }, context, capture)
        Cards.waitUntil { stage.value == ScanState.PROCESSING }
        assertEquals(0, count.value)
        assertFalse(flag.value)
        Cards.waitUntil { result != null }
        assertEquals("AB1234567", (result as DalmeLiaResult.Success).data.documentNumber)
        assertTrue(onMain)
    }

    @Test
    fun failedCapturesKeepTheStageAndLetScanningGoOn() {
        // Nothing in front of the lens: the camera reports a capture failure
        val frontBitmap = mutableStateOf<Bitmap?>(null)
        val stage = mutableStateOf(ScanState.SCANNING_FRONT)
        val busy = mutableStateOf(true)
        FrontCapture({}, frontBitmap, stage, mutableStateOf(2), busy, context, capture)
        // The failure is posted to the main looper, so it has to be drained before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(frontBitmap.value)
        assertEquals(ScanState.SCANNING_FRONT, stage.value)
        // After a failed capture the stage and the still are left as they were, but busy is
        // cleared so scanning can try again.
        assertFalse(busy.value)

        // Outside the front stage, FrontDetection still zeroes the count and clears the flag, but
        // it neither changes the stage nor produces a result.
        stage.value = ScanState.SCANNING_BACK
        val count = mutableStateOf(5)
        val flag = mutableStateOf(true)
        var result: DalmeLiaResult? = null
        val processor = CardProcessor(Robolectric.buildActivity(DalmeLiaScannerActivity::class.java).get())
        FrontDetection(processor, stage, count, flag, mutableStateOf(Cards.front()), { result = it }, context, capture)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ScanState.SCANNING_BACK, stage.value)
        assertEquals(0, count.value)
        assertFalse(flag.value)
        assertNull(result)
    }

    @Test
    fun scanStateDelayMovesScanStagesOn() = runTest {
        val progress = mutableStateOf(40)
        val stage = mutableStateOf(ScanState.FRONT_SCAN)
        ScanStateDelay(stage, progress)
        assertEquals(ScanState.FRONT_CAPTURED, stage.value)
        // FRONT_SCAN moves to FRONT_CAPTURED and leaves the progress at 40, while BACK_SCAN moves
        // to SCANNING_BACK and resets the progress to 0.
        assertEquals(40, progress.value)

        stage.value = ScanState.BACK_SCAN
        ScanStateDelay(stage, progress)
        assertEquals(ScanState.SCANNING_BACK, stage.value)
        assertEquals(0, progress.value)

        stage.value = ScanState.PROCESSING
        ScanStateDelay(stage, progress)
        // PROCESSING has no next step here and stays as it is.
        assertEquals(ScanState.PROCESSING, stage.value)
    }

    @Test
    fun executorDisposableShutsTheExecutorDown() {
        val executor = Executors.newSingleThreadExecutor()
        // dispose shuts the wrapped executor down, so it is ended along with its owner.
        ExecutorDisposable(executor).dispose()
        assertTrue(executor.isShutdown)
    }
}
