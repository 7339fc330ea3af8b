package com.velnoro.p3.api.sharedplaylist

import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.api.sync.sendToServer
import com.velnoro.p3.platform.network.SharedPlaylistApiError
import java.io.IOException
import java.net.URLEncoder
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A track of a shared list, as the list's members see it. */
@Serializable
data class SharedPlaylistTrack(
    val title: String,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val durationSeconds: Int? = null,
)

/** A shared list as the server gives it to one member: their [role], whether they [canEdit], its links and tracks. */
@Serializable
data class SharedPlaylistRemote(
    val playlistId: String,
    val name: String,
    val kind: SharedListKind,
    val role: SharedPlaylistRole,
    val canEdit: Boolean,
    val collaborative: Boolean = false,
    val inviteUrl: String,
    val collaborationUrl: String? = null,
    val members: List<SharedPlaylistMember> = emptyList(),
    val tracks: List<SharedPlaylistTrack> = emptyList(),
)

/** What an invite link leads to, before joining; [alreadyMember] when the asking account is in it. */
@Serializable
data class SharedPlaylistInvite(
    val playlistId: String,
    val name: String,
    val kind: SharedListKind,
    val ownerName: String? = null,
    val memberCount: Int = 0,
    val trackCount: Int = 0,
    val alreadyMember: Boolean = false,
    /** The link lets who joins edit the list. */
    val collaborator: Boolean = false,
)

/**
 * The client of shared playlists on the program's own server, at the base URL that the setting
 * [CloudLibraryApi.SERVER_URL_PROPERTY] names; with none set there are no shared playlists. Each
 * request is made as the account whose access token it carries. A refusal comes back as
 * [SharedPlaylistApiError] with the server's reason ("not_found", "not_owner", "invalid_invite", ...).
 */
class SharedPlaylistApi(
    private val baseUrl: () -> String? = CloudLibraryApi::configuredServerUrl,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    val isConfigured: Boolean get() = !baseUrl().isNullOrBlank()

    /** The lists the account shared or joined. */
    suspend fun list(token: String): List<SharedPlaylistRemote> = send(token, "GET", "")

    /** Shares a list with these [tracks]; the account is its owner, named [ownerName]. */
    suspend fun share(token: String, name: String, kind: SharedListKind, ownerName: String?, tracks: List<SharedPlaylistTrack>): SharedPlaylistRemote =
        send(token, "POST", "", json.encodeToString(ShareRequest.serializer(), ShareRequest(name, kind, ownerName, tracks)))

    /** Makes a collaboration link, through which who joins may edit the list. */
    suspend fun enableCollaboration(token: String, playlistId: String): SharedPlaylistRemote =
        send(token, "POST", "/${encode(playlistId)}/collaboration")

    suspend fun stopCollaborating(token: String, playlistId: String): Unit = send(token, "DELETE", "/${encode(playlistId)}/collaboration")

    suspend fun stopSharing(token: String, playlistId: String): Unit = send(token, "DELETE", "/${encode(playlistId)}")

    suspend fun leave(token: String, playlistId: String): Unit = send(token, "POST", "/${encode(playlistId)}/leave")

    suspend fun preview(token: String, inviteToken: String): SharedPlaylistInvite = send(token, "GET", "/invites/${encode(inviteToken)}")

    /** Joins the list that [inviteToken] leads to, as a member named [name]. */
    suspend fun join(token: String, inviteToken: String, name: String?): SharedPlaylistRemote =
        send(token, "POST", "/invites/${encode(inviteToken)}/join", json.encodeToString(JoinRequest.serializer(), JoinRequest(name)))

    @Serializable
    private data class ShareRequest(val name: String, val kind: SharedListKind, val ownerName: String?, val tracks: List<SharedPlaylistTrack>)

    @Serializable
    private data class JoinRequest(val name: String?)

    private suspend inline fun <reified T> send(token: String, method: String, path: String, body: String? = null): T {
        val base = baseUrl()?.trimEnd('/') ?: throw IOException("No server is set for shared playlists")
        val text = http.sendToServer("$base/v1/shared-playlists$path", token, method, body, json) { SharedPlaylistApiError(it) }
        return if (T::class == Unit::class) Unit as T else json.decodeFromString(text)
    }

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}
