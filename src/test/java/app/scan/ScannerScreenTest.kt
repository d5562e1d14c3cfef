/*
 * Drives DalmeLiaScannerScreen under Robolectric on a 411x891 dp screen, hosted in a bare
 * ComponentActivity. It walks the first-run intro, the three-page help sheet, the torch button and
 * the close button. The intro's dismissal is stored in the "ghana_card_sdk_prefs" preferences, so
 * a second launch in the same test must not show it again. Lens.scene is cleared before each test,
 * so the camera sees nothing and the screen gets no frames or stills.
 */
package app.scan

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.Lens
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.card.CardProcessor
import com.dallefen.ghanacardsdk.DalmeLiaScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScannerScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Counts onClose calls. JUnit builds a new instance for each test method, so this starts at 0
     * in every test.
     */
    private var closed = 0

    @Before
    fun noScene() {
        // Lens is one object for the whole process, so a scene left behind by another test would
        // feed frames to this screen. Null means analysis waits and takePicture fails.
        Lens.scene = null
    }

    private fun launch(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // get() without setup() returns the activity instance with no lifecycle callbacks run; it
        // only serves as the CardProcessor's constructor argument.
        val processor = CardProcessor(Robolectric.buildActivity(DalmeLiaScannerActivity::class.java).get())
        activity.setContent { DalmeLiaScannerScreen(processor, onResult = {}, onClose = { closed++ }) }
        return activity
    }

    @Test
    fun introHelpTorchAndClose() {
        val activity = launch()
        val prefs = activity.getSharedPreferences("ghana_card_sdk_prefs", Context.MODE_PRIVATE)
        compose.onNodeWithText("Keep all the details visible").assertExists()
        compose.onNodeWithText("Got it").performClick()
        compose.onNodeWithText("Keep all the details visible").assertDoesNotExist()
        // The read defaults to false, so the assertion passes only if pressing "Got it" actually
        // wrote intro_shown = true.
        assertTrue(prefs.getBoolean("intro_shown", false))
        compose.onNodeWithText("Position the front of your Ghana Card").assertExists()

        // The help sheet has three pages: "fields visible", "harsh light" and "keep still". Back
        // goes one page back, and Done on the last page closes the sheet.
        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Keep all the fields visible").assertExists()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Watch out for harsh light").assertExists()
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Keep all the fields visible").assertExists()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Keep still while scanning").assertExists()
        compose.onNodeWithText("Done").performClick()
        compose.onAllNodesWithText("Keep still while scanning").assertCountEquals(0)

        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Keep all the fields visible").assertExists()
        // A tap centred horizontally and 5 px below the top edge of the root closes the help sheet
        // without using any of its buttons.
        compose.onRoot().performTouchInput { click(Offset(width / 2f, 5f)) }
        compose.onAllNodesWithText("Keep all the fields visible").assertCountEquals(0)

        assertFalse(Lens.torchOn)
        compose.onNodeWithText("\u26a1").performClick()
        assertTrue(Lens.torchOn)
        compose.onNodeWithText("\u26a1").performClick()
        assertFalse(Lens.torchOn)

        compose.onNodeWithText("\u2715").performClick()
        assertEquals(1, closed)

        // A second launch skips the intro
        launch()
        // Both activities are still alive and share the application's preferences. Counting across
        // all compose roots checks that neither one shows the intro.
        compose.onAllNodesWithText("Keep all the details visible").assertCountEquals(0)
    }
}
