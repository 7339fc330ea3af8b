package com.velnoro.p3.api.inbox

import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.api.sync.sendToServer
import com.velnoro.p3.platform.errors.PlatformException
import java.io.IOException
import java.net.URLEncoder
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** An account's Chorus feed as the server gives it. [handleHost] is null when the server gives no handles. */
@Serializable
data class InboxSnapshot(
    val entries: List<InboxEntry> = emptyList(),
    val follows: List<InboxFollow> = emptyList(),
    val handle: InboxHandle? = null,
    val handleHost: String? = null,
    val checkedAtMs: Long? = null,
)

/**
 * The client of the Chorus feed (the inbox and follows) on the program's own server, at the base
 * URL that the setting [CloudLibraryApi.SERVER_URL_PROPERTY] names; with none set there is no feed.
 * Each request is made as the account whose access token it carries. A refusal comes back as a
 * [PlatformException] with the server's code ("handle_taken", "nothing_to_follow", ...).
 */
class InboxApi(
    private val baseUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    val isConfigured: Boolean get() = !baseUrl().isNullOrBlank()

    suspend fun inbox(token: String): InboxSnapshot = send(token, "GET", "")

    suspend fun setState(token: String, entryId: String, state: String): InboxEntry =
        send(token, "POST", "/entries/${encode(entryId)}/state", body(StateBody(state)))

    suspend fun setNote(token: String, entryId: String, note: String): InboxEntry =
        send(token, "POST", "/entries/${encode(entryId)}/note", body(NoteBody(note)))

    /** Has the server check every follow now; answers the feed after the check. */
    suspend fun checkAll(token: String): InboxSnapshot = send(token, "POST", "/check")

    /** What can be followed at [address]; fediverse accounts only when [fediverse]. */
    suspend fun lookup(token: String, address: String, fediverse: Boolean): InboxFeedLookup =
        send(token, "POST", "/lookup", body(LookupBody(address, fediverse)))

    suspend fun follow(token: String, request: InboxFollowRequest): InboxFollow =
        send(token, "POST", "/follows", json.encodeToString(InboxFollowRequest.serializer(), request))

    suspend fun unfollow(token: String, followId: String): Unit = send(token, "DELETE", "/follows/${encode(followId)}")

    suspend fun setPaused(token: String, followId: String, paused: Boolean): InboxFollow =
        send(token, "POST", "/follows/${encode(followId)}/paused", body(PausedBody(paused)))

    suspend fun claimHandle(token: String, name: String): InboxHandle = send(token, "PUT", "/handle", body(HandleBody(name)))

    suspend fun disableHandle(token: String): Unit = send(token, "DELETE", "/handle")

    @Serializable
    private data class StateBody(val state: String)

    @Serializable
    private data class NoteBody(val note: String)

    @Serializable
    private data class LookupBody(val address: String, val fediverse: Boolean)

    @Serializable
    private data class PausedBody(val paused: Boolean)

    @Serializable
    private data class HandleBody(val name: String)

    private inline fun <reified T> body(value: T): String = json.encodeToString(value)

    private suspend inline fun <reified T> send(token: String, method: String, path: String, body: String? = null): T {
        val base = baseUrl()?.trimEnd('/') ?: throw IOException("No server is set for the Chorus feed")
        val text = http.sendToServer("$base/v1/inbox$path", token, method, body, json) { PlatformException(it) }
        return if (T::class == Unit::class) Unit as T else json.decodeFromString(text)
    }

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}
