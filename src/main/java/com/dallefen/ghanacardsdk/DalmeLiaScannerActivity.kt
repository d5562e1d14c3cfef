/*
 * Checks the API key from the intent, makes sure the camera may be used, then shows
 * DalmeLiaScannerScreen with a CardProcessor. Every way out (a rejected key, a refused permission,
 * a cancel or the screen's own result) goes through finishWith. finishWith takes the callback that
 * DalmeLiaSDK.startScan stored, clears it and calls it once, so startScan has to set that callback
 * before this activity starts.
 */
package com.dallefen.ghanacardsdk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.card.CardProcessor
import app.scan.DalmeLiaScannerScreen
import app.util.validateApiKeyCoroutine
import com.dallefen.ghanacardsdk.model.DalmeLiaError
import com.dallefen.ghanacardsdk.model.DalmeLiaErrorCode
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import kotlinx.coroutines.launch

/**
 * Validates the host's API key, asks for the camera, shows the scanner and hands its one result
 * to the host through DalmeLiaSDK.
 */
class DalmeLiaScannerActivity : ComponentActivity() {

    /**
     * Registered as a field initializer because the launcher has to exist before the activity is
     * started; a refusal ends the scan with CAMERA_PERMISSION_DENIED.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showScanner()
        else finishWith(DalmeLiaResult.Error(DalmeLiaError(DalmeLiaErrorCode.CAMERA_PERMISSION_DENIED, "Camera permission denied")))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val apiKey = intent.getStringExtra(EXTRA_API_KEY).orEmpty()
        // Runs in lifecycleScope, so the check is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            validateApiKeyCoroutine(apiKey, this@DalmeLiaScannerActivity) { valid, message ->
                if (valid) onKeyValidated()
                else finishWith(DalmeLiaResult.Error(DalmeLiaError(DalmeLiaErrorCode.INVALID_API_KEY, message.orEmpty())))
            }
        }
    }

    // The step after a passed licence check.
    internal fun onKeyValidated() {
        // If the camera is already granted, the system dialog is skipped and the scanner shows at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showScanner()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun showScanner() {
        setContent {
            // The screen's result may arrive off the main thread, so runOnUiThread keeps
            // finishWith and finish on the UI thread.
            DalmeLiaScannerScreen(
                processor = CardProcessor(this),
                onResult = { result -> runOnUiThread { finishWith(result) } },
                onClose = { finishWith(DalmeLiaResult.Error(DalmeLiaError(DalmeLiaErrorCode.CANCELLED, "Scan cancelled"))) }
            )
        }
    }

    // One result per scan: nothing more is handed on once the activity is finishing.
    private fun finishWith(result: DalmeLiaResult) {
        // A later result, such as a close after success, is dropped instead of reaching the host a
        // second time.
        if (isFinishing) return
        val callback = DalmeLiaSDK.resultCallback
        // The callback is cleared before it is called, so the SDK object stops holding the host's
        // lambda and any re-entrant call finds null.
        DalmeLiaSDK.resultCallback = null
        callback?.invoke(result)
        finish()
    }

    companion object {
        /**
         * startScan puts the key under this name and onCreate reads it back.
         */
        const val EXTRA_API_KEY = "com.dallefen.ghanacardsdk.API_KEY"
    }
}
