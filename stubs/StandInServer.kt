/*
 * Stand-in for the provisioning server (the server this app administers, not rebuilt): on
 * 127.0.0.1, /api/admin/friends (from stubs/friends.json) and /api/admin/config behind the
 * X-Admin-Password it was started with, and /downloads/NAME served from a folder.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress

class StandInServer(
    port: Int,
    private val password: String,
    private val downloads: File,
    friendsFile: File = File("stubs/friends.json")
) : Closeable {
    private val friends = friendsFile.readBytes()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/admin/") { exchange ->
            val base = "http://${exchange.requestHeaders.getFirst("Host")}/downloads"
            val body = when (exchange.requestURI.path) {
                "/api/admin/friends" -> friends
                "/api/admin/config" -> ("{\"config\": {\"tvReceiverApkUrl\": \"$base/tv-receiver.apk\", " +
                    "\"vlcTvApkUrl\": \"$base/vlc-tv.apk\", \"tivimateApkUrl\": \"$base/tivimate.apk\"}}").toByteArray()
                else -> null
            }
            when {
                exchange.requestHeaders.getFirst("X-Admin-Password") != password -> reply(exchange, 401, "Unauthorized".toByteArray())
                body == null -> reply(exchange, 404, "Not found".toByteArray())
                else -> reply(exchange, 200, body)
            }
        }
        server.createContext("/downloads/") { exchange ->
            val file = File(downloads, File(exchange.requestURI.path).name)
            if (file.isFile) reply(exchange, 200, file.readBytes()) else reply(exchange, 404, "Not found".toByteArray())
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        println("Server: ${exchange.requestMethod} ${exchange.requestURI} -> $code")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
