package example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.dallefen.ghanacardsdk.DalmeLiaScannerActivity
import com.dallefen.ghanacardsdk.DalmeLiaSDK
import com.dallefen.ghanacardsdk.model.DalmeLiaResult
import licence.LicenceServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Example host app, run under Robolectric (the Android host here):
 *   mvn -B test -Dtest=ExampleHost -DapiKey=YOUR_KEY
 * It starts the licence server stand-in, points the SDK at it, starts a scan with the API key and
 * prints the DalmeLiaResult that it gets back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun scan() {
        LicenceServer().use { server ->
            DalmeLiaSDK.serverUrl = System.getProperty("serverUrl") ?: server.url
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            var result: DalmeLiaResult? = null
            DalmeLiaSDK.startScan(host, System.getProperty("apiKey", "")) { result = it }

            // What Android does with the host's startActivity
            val started: Intent = shadowOf(host).nextStartedActivity
            Robolectric.buildActivity(DalmeLiaScannerActivity::class.java, started).setup()
            val end = System.currentTimeMillis() + 30_000
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            println("DalmeLiaResult: ${result ?: "none within 30 s"}")
        }
    }
}
