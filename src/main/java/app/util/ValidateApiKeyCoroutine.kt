package app.util

import android.util.Log
import androidx.activity.ComponentActivity
import com.dallefen.ghanacardsdk.DalmeLiaSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Validates the API key and reports the outcome to the callback on the main thread
suspend fun validateApiKeyCoroutine(apiKey: String, activity: ComponentActivity, callback: (Boolean, String?) -> Unit) {
    try {
        val response = DalmeLiaSDK.validateApiKey(apiKey, activity.packageName)
        // Flag update and callback both run on the main thread, so callers may touch UI.
        withContext(Dispatchers.Main) {
            if (response.isValid) {
                DalmeLiaSDK.isInitialized = true
                Log.d("DalmeLiaSDK", "SDK initialized")
                callback(true, null)
            } else {
                // Limit exceeded overrides whatever reason the response carries.
                if(response.isLimitExceeded) {
                    callback(false, "API key usage limit exceeded.")
                } else {
                    callback(false, response.reason)
                }
            }
        }
    } catch (e: Exception) {
        // Handle network error or any other failure during validation
        withContext(Dispatchers.Main) {
            // Any exception lands here; a null message prints as "null".
            callback(false, "Network error: ${e.message}")
        }
    }
}
