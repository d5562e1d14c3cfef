package com.dallefen.ghanacardsdk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import app.util.ValidationResponse
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The host app's entry: startScan opens the scanner behind the licence check and later hands the
 * host one DalmeLiaResult.
 */
object DalmeLiaSDK {

    /** Address of the licence server that validateApiKey asks. */
    @Volatile
    var serverUrl: String = "http://localhost:8080/v1/validate"

    /** Set once the licence server has accepted the API key. */
    @Volatile
    var isInitialized: Boolean = false

    /** The last front still, kept for inspection. */
    @Volatile
    var debugFrontBitmap: Bitmap? = null
        private set

    internal var resultCallback: ((DalmeLiaResult) -> Unit)? = null

    fun startScan(host: Activity, apiKey: String, onResult: (DalmeLiaResult) -> Unit) {
        resultCallback = onResult
        host.startActivity(
            Intent(host, DalmeLiaScannerActivity::class.java)
                .putExtra(DalmeLiaScannerActivity.EXTRA_API_KEY, apiKey)
        )
    }

    // Asks the licence server off the main thread; a server that can't be reached throws.
    suspend fun validateApiKey(apiKey: String, packageName: String): ValidationResponse =
        withContext(Dispatchers.IO) {
            val connection = URL(serverUrl).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val request = JSONObject().put("apiKey", apiKey).put("packageName", packageName)
                connection.outputStream.use { it.write(request.toString().toByteArray()) }
                val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                ValidationResponse(
                    answer.optBoolean("valid", false),
                    answer.optString("reason", ""),
                    answer.optBoolean("limitExceeded", false)
                )
            } finally {
                connection.disconnect()
            }
        }

    fun setDebugFrontBitmap(bitmap: Bitmap) {
        debugFrontBitmap = bitmap
    }
}
