// Stand-in for the warehouse server (it would outgrow all its callers): a MockWebServer whose
// dispatcher answers each request from a routes table (method + path -> status + JSON body),
// loaded from a routes file or set by a test, optionally after a delay, records every request, and
// answers a route it lacks with 404 {"detail": ...}.
package ro.norleza.awbscanner

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class ServerStandIn {
    class Ruta(val status: Int, val body: String, val intarziereMs: Long = 0)

    private val rute = ConcurrentHashMap<String, Ruta>()
    /** Every request answered, in order. */
    val cereri = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                cereri += request
                val cale = request.path ?: "/"
                val r = rute["${request.method} $cale"] ?: rute["${request.method} ${cale.substringBefore('?')}"]
                    ?: Ruta(404, JSONObject().put("detail", "Ruta necunoscuta: ${request.method} $cale").toString())
                return MockResponse().setResponseCode(r.status)
                    .setHeader("Content-Type", "application/json").setBody(r.body)
                    .setHeadersDelay(r.intarziereMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * A route: [cale] with a query matches only that query; without one it matches any. The answer
     * waits [intarziereMs], so a request can still be running while the app does something else.
     */
    fun ruta(metoda: String, cale: String, status: Int, body: String, intarziereMs: Long = 0) {
        rute["$metoda $cale"] = Ruta(status, body, intarziereMs)
    }

    /** A routes file: one route a line, `METHOD /path STATUS JSON`; `#` starts a comment. */
    fun incarca(fisier: File) {
        fisier.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
            val p = it.split(Regex("\\s+"), 4)
            ruta(p[0], p[1], p[2].toInt(), p.getOrElse(3) { "{}" })
        }
    }

    /** Starts on 127.0.0.1 and gives the base URL that the app's base_url setting takes. */
    fun porneste(): String {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    fun opreste() = server.shutdown()

    /** The recorded requests to [cale] (path without query). */
    fun la(metoda: String, cale: String) = cereri.filter { it.method == metoda && it.path?.substringBefore('?') == cale }
}
