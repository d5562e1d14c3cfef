// STAND-IN for the licence server, which can't be had here: a small HTTP server on the loopback
// address that reads each validation request and refuses every key, with a reason. No key passes.
package licence

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenceServer : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to give DalmeLiaSDK.serverUrl. */
    val url: String
        get() = "http://${server.address.hostString}:${server.address.port}/v1/validate"

    init {
        server.createContext("/v1/validate") { exchange ->
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            val apiKey = runCatching { JSONObject(body).optString("apiKey") }.getOrDefault("")
            val reason = if (apiKey.isBlank()) "No API key given" else "API key not recognised"
            val answer = JSONObject()
                .put("valid", false)
                .put("reason", reason)
                .put("limitExceeded", false)
                .toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
