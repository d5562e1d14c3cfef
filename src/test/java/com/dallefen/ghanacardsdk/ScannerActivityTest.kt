/*
 * Tests DalmeLiaScannerActivity as a host app reaches it through DalmeLiaSDK.startScan, collecting
 * everything the SDK hands back to the host callback in results. Each test points
 * DalmeLiaSDK.serverUrl at its own LicenceServer on the loopback address, which refuses every key,
 * and stops that server afterwards. startFromHost runs the real licence check, so only failure
 * paths reach the host. afterPassedCheck cancels the check and calls onKeyValidated by hand, which
 * lets the tests reach the close button and the camera-permission step.
 */
package com.dallefen.ghanacardsdk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import com.dallefen.ghanacardsdk.model.DalmeLiaError
import com.dallefen.ghanacardsdk.model.DalmeLiaErrorCode
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import licence.LicenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.Cards
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScannerActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The server binds port 0, so each test instance gets a free loopback port.
     */
    private val server = LicenceServer()
    private val results = mutableListOf<DalmeLiaResult>()

    @Before
    fun pointAtTheLicenceServer() {
        DalmeLiaSDK.serverUrl = server.url
    }

    @After
    fun stopServer() = server.close()

    // The host's start, and what Android does with its startActivity
    private fun startFromHost(apiKey: String): DalmeLiaScannerActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        DalmeLiaSDK.startScan(host, apiKey) { results += it }
        // nextStartedActivity is the Intent that startScan gave to the host's startActivity.
        // Robolectric does not launch it, so it is built here from that intent and taken through
        // create, start and resume.
        return Robolectric.buildActivity(DalmeLiaScannerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    // From the step after a passed licence check: the check itself is left unfinished
    private fun afterPassedCheck(cameraGranted: Boolean): DalmeLiaScannerActivity {
        // The grant happens before the activity is built, so CAMERA is already held when
        // onKeyValidated runs. Without it, a permission request is left pending, which
        // deniedCameraPermission reads.
        if (cameraGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        DalmeLiaSDK.startScan(host, "any") { results += it }
        // Only create() has run at this point, so any coroutine already started in lifecycleScope,
        // such as the licence check, is cancelled before it can answer and finish the activity.
        val controller = Robolectric.buildActivity(DalmeLiaScannerActivity::class.java, shadowOf(host).nextStartedActivity).create()
        controller.get().lifecycleScope.coroutineContext.job.cancelChildren()
        controller.start().resume().visible().get().onKeyValidated()
        return controller.get()
    }

    @Test
    fun refusedKeyReachesTheHostAsInvalidApiKey() {
        val activity = startFromHost("demo-key")
        // The callback arrives asynchronously; waitUntil keeps the main looper running until a
        // result appears, for up to 60 s.
        Cards.waitUntil { results.isNotEmpty() }
        // For a non-blank key the server's reason text becomes the error message, and the host
        // gets exactly one result.
        assertEquals(
            listOf(DalmeLiaResult.Error(DalmeLiaError(DalmeLiaErrorCode.INVALID_API_KEY, "API key not recognised"))),
            results
        )
        assertFalse(DalmeLiaSDK.isInitialized)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unreachableServerIsANetworkError() {
        // Binding port 0 gets a free port, and use closes that socket at once. Nothing listens
        // there afterwards, so the connection is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        DalmeLiaSDK.serverUrl = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port/v1/validate"
        startFromHost("demo-key")
        Cards.waitUntil { results.isNotEmpty() }
        val error = (results.single() as DalmeLiaResult.Error).error
        // A transport failure still carries the code INVALID_API_KEY; only the "Network error: "
        // prefix of the message sets it apart.
        assertEquals(DalmeLiaErrorCode.INVALID_API_KEY, error.code)
        assertTrue(error.message, error.message.startsWith("Network error: "))
    }

    @Test
    fun closeButtonCancelsOnce() {
        val activity = afterPassedCheck(cameraGranted = true)
        compose.onNodeWithText("\u2715").performClick()
        // Comparing against a one-element list proves that closing gives exactly one CANCELLED
        // result, with no second result from finishing.
        assertEquals(listOf(DalmeLiaResult.Error(DalmeLiaError(DalmeLiaErrorCode.CANCELLED, "Scan cancelled"))), results)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedCameraPermission() {
        val activity = afterPassedCheck(cameraGranted = false)
        // Robolectric shows no permission dialog, so the denial is fed back by hand with the same
        // request code and permission array.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        // single() also fails if any other result reached the host before the denial.
        assertEquals(DalmeLiaErrorCode.CAMERA_PERMISSION_DENIED, (results.single() as DalmeLiaResult.Error).error.code)
    }
}
