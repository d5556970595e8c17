// Stand-in for the house ads backend (a remote server not to be had here): an HTTP server on 127.0.0.1 that
// answers <baseURL>/houseads/google/<partnerId> with <folder>/<partnerId>.json and any other path with the file
// of that name in the folder (thumbnails); 404 when there is no such file.
package houseadsbackend

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class HouseAdsBackend(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseURL: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val file = if (path.startsWith(CONFIG_PATH)) File(folder, path.removePrefix(CONFIG_PATH) + ".json") else File(folder, path)
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private companion object {
        const val CONFIG_PATH = "/houseads/google/"
    }
}
