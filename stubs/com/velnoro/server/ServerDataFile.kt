/*
 * What the stand-in server (see AppServerStub) serves, read from a JSON file named at its start,
 * as a test's calls give it:
 *
 *   {
 *     "feeds": [{"address", "found": {name, kind, ...}, "options": [{url, format, protocol}], "entries": [...]}],
 *     "serviceAccounts": [{"service": "spotify|youtube|discogs|tidal|soundcloud|applemusic|bandcamp", "token", "name"}],
 *     "serviceTracks": [{"service", "id", "title", "artist", "album", "durationSeconds", "artworkUrl"}],
 *     "servicePlaylists": [{"service", "token", "id", "name", "tracks": ["<service track id>", ...]}],
 *     "musicServer": {"type", "users": [{"username", "password", "accessToken"}], "tracks": ["title", ...],
 *                     "playlists": [{"name", "tracks": ["title", ...]}]},
 *     "guestCollections": [{"code", "hostName", "trackCount", "sourcePrompt": ["<source key>", ...]}]
 *   }
 *
 * Each part may be left out. stubs/server-example.json is a small example.
 */
package com.velnoro.server

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Adds what [file] names to the server's feeds, services and music server. */
fun AppServerStub.load(file: File) {
    dataFile = file
    val data = Json.parseToJsonElement(file.readText()).jsonObject
    data.list("feeds").forEach { feed ->
        inbox.addFeed(
            feed.text("address") ?: error("A feed without an address in $file"),
            feed["found"]?.jsonObject ?: JsonObject(emptyMap()),
            feed.list("options"),
            feed.list("entries"),
        )
    }
    data.list("serviceAccounts").forEach { account ->
        serviceAccounts.add(account.text("service")!!, account.text("token")!!, account.text("name") ?: account.text("service")!!)
    }
    data.list("serviceTracks").forEach { track ->
        serviceAccounts.addTrack(
            track.text("service")!!,
            ServiceTrack(track.text("id")!!, track.text("title")!!, track.text("artist").orEmpty(), track.text("album"),
                (track["durationSeconds"] as? JsonPrimitive)?.content?.toIntOrNull(), track.text("artworkUrl")),
        )
    }
    data.list("servicePlaylists").forEach { list ->
        val tracks = (list["tracks"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        serviceAccounts.addPlaylist(list.text("service")!!, list.text("token")!!, ServicePlaylist(list.text("id")!!, list.text("name")!!, tracks))
    }
    data.list("guestCollections").forEach { guest ->
        guestCollections.add(guest.text("code")!!, guest.text("hostName")!!, (guest["trackCount"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            (guest["sourcePrompt"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty())
    }
    val server = data["musicServer"]?.jsonObject ?: return
    server.text("type")?.let { musicServer.type = it }
    server.list("users").forEach { musicServer.addUser(it.text("username")!!, it.text("password")!!, it.text("accessToken")) }
    (server["tracks"] as? JsonArray)?.forEach { musicServer.addTrack((it as JsonPrimitive).content) }
    server.list("playlists").forEach { list ->
        musicServer.addPlaylist(list.text("name")!!, (list["tracks"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty())
    }
}

private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
