/*
 * Drives DalmeLiaScannerScreen from start to finish under Robolectric at a phone-sized
 * configuration. Frames and stills come from the shared Lens.scene, which each test swaps to move
 * the scan on, and progress is followed through the texts the screen shows. Lens is static, so the
 * @After method resets it and no scene carries over into the next test.
 */
package app.scan

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.Lens
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import app.card.CardProcessor
import com.dallefen.ghanacardsdk.DalmeLiaScannerActivity
import com.dallefen.ghanacardsdk.model.DalmeLiaData
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testsupport.Cards

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScanFlowTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private var captured: Bitmap? = null
    private var result: DalmeLiaResult? = null

    @After
    fun noScene() {
        Lens.scene = null
        Lens.rotationDegrees = 0
    }

    private fun launch() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The intro_shown flag is written with commit, which is synchronous, before the screen is
        // composed, so it is already set when the screen first reads its prefs.
        activity.getSharedPreferences("ghana_card_sdk_prefs", Context.MODE_PRIVATE).edit().putBoolean("intro_shown", true).commit()
        // The processor gets its context from a separate, unstarted scanner activity.
        val processor = CardProcessor(Robolectric.buildActivity(DalmeLiaScannerActivity::class.java).get())
        activity.setContent {
            // The callbacks only record into fields that the test then polls.
            DalmeLiaScannerScreen(processor, onCaptured = { captured = it }, onResult = { result = it }, onClose = {})
        }
    }

    private fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // The screen's own timers run on the compose test clock
    private fun waitUntil(done: () -> Boolean) = Cards.waitUntil(advance = compose.mainClock::advanceTimeBy, done = done)

    private fun waitFor(text: String) = waitUntil { shows(text) }

    @Test
    fun scansFrontThenBackAndReadsTheCard() {
        launch()
        // A phone held upright: the sensor's frames and stills come turned by 90 degrees
        Lens.rotationDegrees = 90
        Lens.scene = Cards.front()
        waitUntil { captured != null }
        // Even with a 90-degree sensor, the still comes back at Cards.W wide, so the capture is
        // turned upright before it is passed on.
        assertEquals(Cards.W, captured!!.width)
        waitFor("Card detected")
        waitFor("Flip the card over")
        waitFor("Position the back of your Ghana Card")
        // The front alone never produces a result; the flow waits at the back prompt.
        assertNull(result)

        Lens.scene = Cards.back()
        waitFor("Reading card details...")
        waitUntil { result != null }
        // The check mark is the success stage shown after the result.
        waitFor("\u2713")
        val data = (result as DalmeLiaResult.Success).data
        assertEquals(
            DalmeLiaData("KOFI AMA MENSAH", "GHA", "12/03/1990", "GHA-123456789-0", "M", "AB1234567", "01/01/2030"),
            data.copy(passportPhotoBase64 = "", processingTimeMs = 0, confidence = 0f)
        )
    }

    @Test
    fun warnsAfterMissesUntilAFrontIsSeen() {
        launch()
        // Frames without a card build up misses until the warning shows; a front then makes it go
        // away.
        Lens.scene = Cards.noCard()
        waitFor("This doesn't look like a Ghana Card")
        Lens.scene = Cards.front()
        waitUntil { !shows("This doesn't look like a Ghana Card") }
    }
}
