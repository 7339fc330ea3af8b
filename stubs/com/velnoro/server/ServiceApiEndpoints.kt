/*
 * Stand-in for the music services' web APIs (see AppServerStub), each under its own prefix, for
 * the accounts that a test or the user gives [ServiceAccounts] (an access token and a name):
 *
 *   GET /spotify/v1/me                        {"id", "display_name"}
 *   GET /youtube/youtube/v3/channels          {"items": [{"id", "snippet": {"title"}}]}
 *   GET /discogs/oauth/identity               {"id", "username"}
 *   GET /tidal/v2/users/me                    {"data": {"id", "attributes": {"username", "fullName"}}}
 *   GET /soundcloud/me                        {"id", "username"}
 *   GET /applemusic/v1/me/storefront          {"data": [{"id", "attributes": {"name"}}]}
 *   GET /bandcamp/api/fan/2/collection_summary {"fan_id", "username"}
 *   GET /bandcamp/api/fan/profile?username=   {"username"} of the account so named, with no token
 *
 * and each service's track search and track lookup over the tracks given to [ServiceAccounts.addTrack]
 * (see ServiceSearchAnswers), and each account's playlists (see ServicePlaylistAnswers). Each needs "Authorization: Bearer <token>" of an account of that
 * service; else 401. Point a service's client here with -D<service>.api.url=<server>/<service>.
 */
package com.velnoro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The services' accounts by service and access token. */
class ServiceAccounts {
    private val accounts = mutableMapOf<Pair<String, String>, String>()

    @Synchronized
    fun add(service: String, token: String, name: String) {
        accounts[service to token] = name
    }

    @Synchronized
    internal fun nameOf(service: String, token: String): String? = accounts[service to token]

    @Synchronized
    internal fun findName(service: String, name: String): String? = accounts.entries.firstOrNull { it.key.first == service && it.value.equals(name, ignoreCase = true) }?.value

    private val tracks = mutableMapOf<String, MutableList<ServiceTrack>>()

    /** A track that [service]'s search finds. */
    @Synchronized
    fun addTrack(service: String, track: ServiceTrack) {
        tracks.getOrPut(service) { mutableListOf() } += track
    }

    @Synchronized
    internal fun tracksOf(service: String): List<ServiceTrack> = tracks[service].orEmpty().toList()

    private val playlists = mutableMapOf<Pair<String, String>, MutableList<ServicePlaylist>>()

    /** A playlist of the account that [token] signs in as at [service]. */
    @Synchronized
    fun addPlaylist(service: String, token: String, playlist: ServicePlaylist) {
        playlists.getOrPut(service to token) { mutableListOf() } += playlist
    }

    @Synchronized
    internal fun playlistsOf(service: String, token: String): List<ServicePlaylist> = playlists[service to token].orEmpty().toList()

    /** The mock platforms' change: every playlist's tracks in the reverse order; how many playlists. */
    @Synchronized
    internal fun reversePlaylists(): Int {
        playlists.values.forEach { lists -> lists.replaceAll { it.copy(trackIds = it.trackIds.reversed()) } }
        return playlists.values.sumOf { it.size }
    }

    @Synchronized
    internal fun clear() {
        accounts.clear()
        tracks.clear()
        playlists.clear()
    }
}

class ServiceApiEndpoints(private val accounts: ServiceAccounts) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val service = exchange.requestURI.path.removePrefix("/").substringBefore('/')
        val path = exchange.requestURI.path.removePrefix("/$service")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        if (service == "bandcamp" && path == "/api/fan/profile") {
            val found = accounts.findName(service, query(exchange.requestURI.rawQuery)["username"].orEmpty()) ?: return exchange.reply(404)
            return exchange.reply(200, JsonObject(mapOf("username" to JsonPrimitive(found))).toString())
        }
        val name = accounts.nameOf(service, token) ?: return exchange.reply(401)
        val id = JsonPrimitive("$service-${name.lowercase().replace(' ', '-')}")
        val body = when (service to path) {
            "spotify" to "/v1/me" -> JsonObject(mapOf("id" to id, "display_name" to JsonPrimitive(name)))
            "youtube" to "/youtube/v3/channels" ->
                JsonObject(mapOf("items" to JsonArray(listOf(JsonObject(mapOf("id" to id, "snippet" to JsonObject(mapOf("title" to JsonPrimitive(name)))))))))
            "discogs" to "/oauth/identity" -> JsonObject(mapOf("id" to JsonPrimitive(name.hashCode()), "username" to JsonPrimitive(name)))
            "soundcloud" to "/me" -> JsonObject(mapOf("id" to id, "username" to JsonPrimitive(name)))
            "applemusic" to "/v1/me/storefront" ->
                JsonObject(mapOf("data" to JsonArray(listOf(JsonObject(mapOf("id" to JsonPrimitive("us"), "attributes" to JsonObject(mapOf("name" to JsonPrimitive(name)))))))))
            "bandcamp" to "/api/fan/2/collection_summary" -> JsonObject(mapOf("fan_id" to id, "username" to JsonPrimitive(name)))
            "tidal" to "/v2/users/me" ->
                JsonObject(mapOf("data" to JsonObject(mapOf("id" to id, "attributes" to JsonObject(mapOf("username" to JsonPrimitive(name), "fullName" to JsonPrimitive(name)))))))
            else -> searchAnswer(service, path, exchange.requestURI.rawQuery.orEmpty(), accounts.tracksOf(service))
                ?: playlistAnswer(service, path, query(exchange.requestURI.rawQuery), accounts.playlistsOf(service, token), accounts.tracksOf(service))
                ?: return exchange.reply(404)
        }
        exchange.reply(200, body.toString())
    }
}

/** A request's query parameters. */
private fun query(rawQuery: String?): Map<String, String> = rawQuery.orEmpty().split('&').filter { '=' in it }
    .associate { java.net.URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
