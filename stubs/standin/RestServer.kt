// Stand-in for the chat server, REST side: serves the ApiCalls endpoints over HTTP on 127.0.0.1 on a free port.
// start() returns the base URL to pass to ChatSDK.Builder().setDomainBaseUrl(...); stop() shuts it down.
package standin

import com.contus.flycommons.LogMessage
import com.contus.flynetwork.model.DeleteRequest
import com.contus.flynetwork.model.forward.ForwardRequestModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object RestServer {
    private const val TAG = "RestServer"
    private val gson = Gson()
    private var server: HttpServer? = null

    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).also {
            it.createContext("/") { exchange -> handle(exchange) }
            it.executor = Executors.newCachedThreadPool { r -> Thread(r, TAG).apply { isDaemon = true } }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${running.address.port}/"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimStart('/')
            LogMessage.d(TAG, "${exchange.requestMethod} /$path")
            if (exchange.requestMethod == "GET" && path.startsWith("media/")) {
                val token = path.removePrefix("media/")
                val bytes = ChatServer.media[token]?.takeUnless { RestState.currentUser()?.let { RestState.revoked[it] }?.contains(token) == true }
                if (bytes == null) send(exchange, 404, ByteArray(0)) else send(exchange, 200, bytes, "application/octet-stream")
            } else if (exchange.requestMethod != "POST") {
                send(exchange, 405, ByteArray(0))
            } else when (path) {
                "media", "media/" -> upload(exchange)
                "media/forward" -> reply(exchange, 200, RestState.forward(read(exchange, ForwardRequestModel::class.java).list))
                "media/delete" -> reply(exchange, 200, mapOf("deleted" to RestState.delete(read(exchange, DeleteRequest::class.java))))
                "messages/delivery" -> signedIn(exchange) { reply(exchange, 200, RestState.delivery(params(exchange))) }
                "users/fcm-token" -> signedIn(exchange) { user ->
                    val token = params(exchange)["deviceToken"].orEmpty()
                    if (token.isEmpty()) reply(exchange, 400, null) else { RestState.fcmTokens[user] = token; reply(exchange, 200, null) }
                }
                else -> send(exchange, 404, ByteArray(0))
            }
        } catch (e: Exception) {
            LogMessage.e(TAG, e)
            runCatching { reply(exchange, 500, null) }
        } finally {
            exchange.close()
        }
    }

    /** Calls that act for a user answer status 401 while no one is signed in. */
    private fun signedIn(exchange: HttpExchange, block: (String) -> Unit) =
        RestState.currentUser()?.let(block) ?: reply(exchange, 401, null)

    private fun upload(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        val file = if (boundary.isEmpty()) null else multipart(exchange.requestBody.readBytes(), boundary)["file"]
        if (file == null) reply(exchange, 400, null) else reply(exchange, 200, mapOf("fileToken" to RestState.storeMedia(file)))
    }

    /** Form field name -> content of a multipart/form-data body. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val parts = HashMap<String, ByteArray>()
        val delimiter = "--$boundary".toByteArray()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size
            if (start + 1 >= body.size || (body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte())) break
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            val next = indexOf(body, "\r\n--$boundary".toByteArray(), headersEnd + 4)
            if (headersEnd < 0 || next < 0) break
            val name = Regex("name=\"([^\"]*)\"").find(String(body, start, headersEnd - start))?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(headersEnd + 4, next)
            at = next + 2
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        if (from < 0) return -1
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun <T> read(exchange: HttpExchange, type: Class<T>): T = gson.fromJson(InputStreamReader(exchange.requestBody), type)

    private fun params(exchange: HttpExchange): Map<String, String> =
        JsonParser.parseReader(InputStreamReader(exchange.requestBody)).asJsonObject.entrySet()
            .associate { it.key to it.value.asString }

    private fun reply(exchange: HttpExchange, status: Int, data: Any?) {
        val body = LinkedHashMap<String, Any>().apply { put("status", status); data?.let { put("data", it) } }
        send(exchange, if (status == 500) 500 else 200, gson.toJson(body).toByteArray(), "application/json")
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String? = null) {
        type?.let { exchange.responseHeaders.set("Content-Type", it) }
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
