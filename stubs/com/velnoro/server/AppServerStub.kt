/*
 * Stand-in for the program's own server, which is not rebuilt here: a small replacement that
 * answers the endpoints the program's clients call, keeping its state in memory, from what the
 * program or a test sends it. Each part's endpoints are in a file beside this one. It runs on the
 * JDK's own HTTP server (ktor's server here needs a newer kotlinx-coroutines than the build has).
 *
 * Run it with `main` (the port is the first argument, 8787 when none; the second names a JSON file
 * of what it serves, see ServerDataFile) and point the program at it with
 * -Dapp.server.url=http://localhost:8787. The links the account server would mail go to its output.
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A running stand-in server and the address to point the program at. */
class AppServerStub private constructor(
    private val server: HttpServer,
    val musicServer: MusicServerStore,
    val serviceAccounts: ServiceAccounts,
    val inbox: InboxStore,
    val accounts: AccountStore,
    val guestCollections: GuestCollectionEndpoints,
) : AutoCloseable {
    val url: String = "http://localhost:${server.address.port}"

    /** The data file the server was given (ServerDataFile's load), which the mock platforms' reset reads again. */
    internal var dataFile: java.io.File? = null

    override fun close() = server.stop(0)

    companion object {
        /** Starts the server on [port]; 0 takes a free one. */
        fun start(port: Int = 0): AppServerStub {
            val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
            val accounts = AccountStore().apply { url = "http://localhost:${server.address.port}" }
            server.createContext("/v1/auth/", AccountEndpoints(accounts))
            server.createContext("/v1/library/", CloudLibraryEndpoints(CloudLibraryStore()))
            server.createContext("/v1/flags", FeatureFlagEndpoints())
            server.createContext("/v1/browser-extension", BrowserExtensionEndpoints(accounts) { accounts.url })
            server.createContext("/v1/shared-playlists", SharedPlaylistEndpoints(accounts))
            server.createContext("/v1/play-on/", PlayOnEndpoints(accounts::callerOf))
            server.createContext("/v1/captures", CaptureEndpoints(accounts))
            val inbox = InboxStore()
            server.createContext("/v1/inbox", InboxEndpoints(inbox, accounts))
            val musicServer = MusicServerStore()
            server.createContext("/rest/", MusicServerEndpoints(musicServer))
            server.createContext("/api/v1/", MusicServerEndpoints(musicServer))
            val serviceAccounts = ServiceAccounts()
            listOf("spotify", "youtube", "discogs", "tidal", "soundcloud", "applemusic", "bandcamp").forEach { server.createContext("/$it/", ServiceApiEndpoints(serviceAccounts)) }
            val guestCollections = GuestCollectionEndpoints()
            server.createContext("/v1/guest-collections/", guestCollections)
            lateinit var stub: AppServerStub
            server.createContext("/mock/", MockPlatformEndpoints(serviceAccounts) { stub.dataFile?.let { musicServer.clear(); stub.load(it) } })
            server.start()
            stub = AppServerStub(server, musicServer, serviceAccounts, inbox, accounts, guestCollections)
            return stub
        }
    }
}

/** Sends [body] (JSON) with [status]. */
internal fun HttpExchange.reply(status: Int, body: String = "") {
    val bytes = body.toByteArray()
    if (bytes.isNotEmpty()) responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
    close()
}

/** The caller of a request: the account its bearer token signs in as (see [AccountStore.callerOf]); null without one. */
internal fun HttpExchange.caller(accounts: AccountStore): String? =
    requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }?.let(accounts::callerOf)

/** Whether the request carries a bearer token; the stand-in checks no more of it. */
internal fun HttpExchange.isAuthorized(): Boolean =
    requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.isNotBlank() == true

fun main(args: Array<String>) {
    val stub = AppServerStub.start(args.firstOrNull()?.toInt() ?: 8787)
    args.getOrNull(1)?.let { stub.load(java.io.File(it)) }
    println("Stand-in server at ${stub.url}; start the program with -Dapp.server.url=${stub.url}")
}
