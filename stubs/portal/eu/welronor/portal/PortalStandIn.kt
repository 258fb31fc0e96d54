// Stand-in for the club portal's push and presence endpoints, not the portal: a small loopback
// HTTP server for the tests and the start command, answering from the venue settings it is started
// with and from what it is sent. While it runs, https://portal.example in this JVM reaches it.
package eu.welronor.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PortalStandIn(
    private val enabled: Boolean = true,
    private val optedIn: Boolean = true,
    private val radius: Double = 200.0
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val secrets = ConcurrentHashMap<String, String>()

    /** The last presence event accepted for each token. */
    val states = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/app/api/") { exchange -> exchange.use { answer(it) } }
        server.start()
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        routePortalHere()
    }

    private fun answer(exchange: HttpExchange) {
        val fields = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            .split('&')
            .filter { it.isNotEmpty() }
            .associate { field ->
                val parts = field.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }
                parts[0] to parts.getOrElse(1) { "" }
            }
        val token = fields["token"].orEmpty()
        val issued = secrets[token]?.let { it == fields["secret"] } ?: false
        val (code, json) = when (exchange.requestURI.path) {
            "/app/api/push/register.php" -> when {
                token.isBlank() -> 400 to JSONObject().put("error", "missing_token")
                enabled -> 200 to JSONObject().put("ok", true)
                    .put("presence_secret", secrets.getOrPut(token) { UUID.randomUUID().toString() })
                else -> 200 to JSONObject().put("ok", true)
            }
            "/app/api/presence/config.php" -> if (!issued) {
                401 to JSONObject().put("error", "unauthorized")
            } else {
                200 to JSONObject().put("enabled", enabled).put("opted_in", optedIn)
                    .put("lat", VENUE_LAT).put("lng", VENUE_LNG).put("radius", radius)
            }
            "/app/api/presence/event.php" -> {
                val event = fields["event"].orEmpty()
                when {
                    !issued -> 401 to JSONObject().put("error", "unauthorized")
                    event != "ENTER" && event != "EXIT" -> 400 to JSONObject().put("error", "bad_event")
                    else -> {
                        states[token] = event
                        200 to JSONObject().put("ok", true).put("state", event)
                    }
                }
            }
            else -> 404 to JSONObject().put("error", "not_found")
        }
        val body = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        const val VENUE_LAT = 37.9838
        const val VENUE_LNG = 23.7275
        private const val PORT_PROPERTY = "portal.standin.port"
        private const val ROUTED_PROPERTY = "portal.standin.routed"

        /**
         * Points https://portal.example at the running stand-in. A JVM takes one handler factory, so
         * it is set once, and it reads the port from a system property, which every Robolectric
         * sandbox of the JVM shares.
         */
        private fun routePortalHere() {
            if (System.getProperty(ROUTED_PROPERTY) != null) return
            val defaultHttps = URL("https://portal.example/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") return@setURLStreamHandlerFactory null
                object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection =
                        if (url.host == "portal.example") {
                            val port = System.getProperty(PORT_PROPERTY).toInt()
                            URL("http", "127.0.0.1", port, url.file).openConnection()
                        } else {
                            URL(defaultHttps, url.toString()).openConnection()
                        }
                }
            }
            System.setProperty(ROUTED_PROPERTY, "true")
        }
    }
}
