/*
 * Stand-in for a music server (see AppServerStub): the parts of the Subsonic API (/rest/...) and of
 * a Funkwhale pod's API (/api/v1/users/me) that the program's music-server client calls, over the
 * accounts and tracks that a test or the user gives [MusicServerStore].
 *
 *   GET /rest/ping.view            unsigned: failed with code 10 (the server's type still shows); signed: ok
 *   GET /rest/getScanStatus.view   {"scanStatus": {"scanning": false, "count": N}}
 *   GET /rest/search3.view         the library's songs ({"id", "title"}; songOffset, songCount): {"searchResult3": {"song": [...]}}
 *   GET /rest/getPlaylists.view    {"playlists": {"playlist": [{"id", "name", "songCount"}]}}
 *   GET /rest/getPlaylist.view?id  {"playlist": {"id", "name", "entry": [songs]}}
 *   GET /api/v1/users/me           with "Authorization: Bearer <token>": {"username"}; 401 for an unknown token
 *
 * Subsonic requests are signed with u, t = md5(password + s) and s; a wrong signature answers code 40.
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The music server's accounts and library, as given; [type] is the server software it reports. */
class MusicServerStore(var type: String = "navidrome") {
    private val passwords = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    private val tracks = mutableListOf<String>()
    private val playlists = mutableListOf<Pair<String, List<String>>>()

    @Synchronized
    fun addUser(username: String, password: String, accessToken: String? = null) {
        passwords[username] = password
        if (accessToken != null) tokens[accessToken] = username
    }

    @Synchronized
    fun addTrack(title: String) {
        tracks += title
    }

    /** A playlist of the library's tracks titled [titles], in order. */
    @Synchronized
    fun addPlaylist(name: String, titles: List<String>) {
        playlists += name to titles
    }

    /** Forgets the tracks and playlists, so the data file's reload (the mock platforms' reset) leaves only its own. */
    @Synchronized
    internal fun clear() {
        tracks.clear()
        playlists.clear()
    }

    @Synchronized
    internal fun songs(): List<JsonObject> = tracks.mapIndexed { index, title ->
        JsonObject(mapOf("id" to JsonPrimitive("s${index + 1}"), "title" to JsonPrimitive(title)))
    }

    @Synchronized
    internal fun playlist(index: Int): JsonObject? = playlists.getOrNull(index)?.let { (name, titles) ->
        val songs = songs().associateBy { (it["title"] as JsonPrimitive).content }
        val entries = titles.mapNotNull { songs[it] }
        JsonObject(mapOf("id" to JsonPrimitive("p${index + 1}"), "name" to JsonPrimitive(name), "songCount" to JsonPrimitive(entries.size), "entry" to JsonArray(entries)))
    }

    @Synchronized
    internal fun playlistCount(): Int = playlists.size

    @Synchronized
    internal fun password(username: String): String? = passwords[username]

    @Synchronized
    internal fun userOfToken(token: String): String? = tokens[token]

    @Synchronized
    internal fun trackCount(): Int = tracks.size
}

class MusicServerEndpoints(private val store: MusicServerStore) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/api/v1/users/me") {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
            val user = store.userOfToken(token) ?: return exchange.reply(401)
            return exchange.reply(200, JsonObject(mapOf("username" to JsonPrimitive(user))).toString())
        }
        val method = path.removePrefix("/rest/").removeSuffix(".view")
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val username = params["u"] ?: return exchange.subsonic(failed(10, "Required parameter is missing"))
        val password = store.password(username)
        val salt = params["s"].orEmpty()
        if (password == null || salt.isEmpty() || params["t"] != md5(password + salt)) {
            return exchange.subsonic(failed(40, "Wrong username or password"))
        }
        when (method) {
            "ping" -> exchange.subsonic(emptyMap())
            "getScanStatus" -> exchange.subsonic(
                mapOf("scanStatus" to JsonObject(mapOf("scanning" to JsonPrimitive(false), "count" to JsonPrimitive(store.trackCount())))),
            )
            "search3" -> {
                val offset = params["songOffset"]?.toIntOrNull() ?: 0
                val count = params["songCount"]?.toIntOrNull() ?: 20
                exchange.subsonic(mapOf("searchResult3" to JsonObject(mapOf("song" to JsonArray(store.songs().drop(offset).take(count))))))
            }
            "getPlaylists" -> exchange.subsonic(
                mapOf("playlists" to JsonObject(mapOf("playlist" to JsonArray((0 until store.playlistCount()).mapNotNull { store.playlist(it) }.map { JsonObject(it - "entry") })))),
            )
            "getPlaylist" -> store.playlist((params["id"]?.removePrefix("p")?.toIntOrNull() ?: 0) - 1)
                ?.let { exchange.subsonic(mapOf("playlist" to it)) }
                ?: exchange.subsonic(failed(70, "Playlist not found"))
            else -> exchange.subsonic(failed(0, "Unknown method $method"))
        }
    }

    private fun failed(code: Int, message: String) =
        mapOf("error" to JsonObject(mapOf("code" to JsonPrimitive(code), "message" to JsonPrimitive(message))))

    private fun HttpExchange.subsonic(fields: Map<String, JsonObject>) {
        val status = if ("error" in fields) "failed" else "ok"
        val body = mapOf(
            "status" to JsonPrimitive(status),
            "version" to JsonPrimitive("1.16.1"),
            "type" to JsonPrimitive(store.type),
            "openSubsonic" to JsonPrimitive(true),
        ) + fields
        reply(200, JsonObject(mapOf("subsonic-response" to JsonObject(body))).toString())
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
