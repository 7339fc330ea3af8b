package com.velnoro.p3.platform.spotify.api

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serves the embedded players' wrapper pages from this machine (127.0.0.1 on a free port), so a
 * web view loads them as web pages, with their query parameters.
 */
object SpotifyAuthApi {
    private val pages = AtomicInteger()
    private val server by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = null
            start()
        }
    }

    /** The address at which [html] is served from now on. */
    fun hostHtml(html: String): String {
        val path = "/page/${pages.incrementAndGet()}"
        val body = html.encodeToByteArray()
        server.createContext(path) { exchange ->
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        return "http://127.0.0.1:${server.address.port}$path"
    }
}
