package com.velnoro.p3.platform.spotify.api

import com.sun.net.httpserver.HttpServer
import com.velnoro.app.BrowserLauncher
import com.velnoro.p3.platform.auth.OAuthPlatform
import java.net.InetSocketAddress

/**
 * The loopback end of a browser sign-in: the service sends the browser back to
 * [oauthRedirectUri] on this machine, where a small HTTP server hands the query (code, state or
 * error) to the waiting sign-in.
 */
private val callbackServers = mutableMapOf<Pair<Int, OAuthPlatform>, HttpServer>()

fun oauthRedirectUri(platform: OAuthPlatform, port: Int): String = "http://localhost:$port/callback/${platform.name.lowercase()}"

/** Listens on [port] for the redirect of [platform]'s sign-in; [onQuery] gets its query, [onError] why it couldn't listen. */
@Synchronized
fun startOAuthCallbackServer(port: Int, platform: OAuthPlatform, onError: (String) -> Unit, onQuery: (String) -> Unit) {
    stopOAuthCallbackServer(port, platform)
    val server = try {
        HttpServer.create(InetSocketAddress("localhost", port), 0)
    } catch (e: java.io.IOException) {
        onError("Couldn't listen for the sign-in on port $port: ${e.message}")
        return
    }
    server.createContext("/callback/${platform.name.lowercase()}") { exchange ->
        val query = exchange.requestURI.rawQuery.orEmpty()
        val page = "<html><body>You can close this window and go back to the app.</body></html>".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, page.size.toLong())
        exchange.responseBody.use { it.write(page) }
        onQuery(query)
    }
    server.start()
    callbackServers[port to platform] = server
}

@Synchronized
fun stopOAuthCallbackServer(port: Int, platform: OAuthPlatform) {
    callbackServers.remove(port to platform)?.stop(0)
}

fun openInBrowser(url: String) = BrowserLauncher.open(url)
