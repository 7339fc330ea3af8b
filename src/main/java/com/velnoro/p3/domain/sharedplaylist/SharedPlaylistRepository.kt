package com.velnoro.p3.domain.sharedplaylist

import arrow.core.getOrElse
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistApi
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistInvite
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRemote
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistTrack
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.filtering.ContainsNode
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedPlaylistDialogState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Shared playlists: the lists this account shared or joined on the program's server ([api]), each
 * tied to the library list that holds it on this device (the ties are kept in the settings file).
 * Sharing needs a signed-in supporter: [sharingSession] is null for anyone else. Joining makes a list
 * in the library's own source with the shared tracks the library holds (same title and artist);
 * leaving removes it again, its tracks stay.
 */
class SharedPlaylistRepository(
    private val api: SharedPlaylistApi,
    private val auth: AuthSession,
    private val tags: TagRepository,
    private val settings: PreferenceFile,
    featureFlags: FeatureFlags,
    scope: CoroutineScope,
) {
    /** The signed-in supporter that shares and joins, with the token the server knows them by. */
    data class SharingSession(val accountId: String, val token: String, val name: String?)

    val sharingSession: StateFlow<SharingSession?> = auth.state
        .map { state ->
            (state as? AuthState.ActiveSession)
                ?.takeIf { it.tier == UserTier.PAID && api.isConfigured }
                ?.let { SharingSession(it.accountId, it.accessToken(), it.displayName ?: it.username ?: it.email) }
        }
        .stateIn(scope, SharingStarted.Eagerly, null)

    val isSharingEnabled: StateFlow<Boolean> = featureFlags.sharedPlaylistsEnabled
        .map { it && api.isConfigured }
        .stateIn(scope, SharingStarted.Eagerly, false)

    private val states = MutableStateFlow<Map<String, SharedPlaylistLocalState>>(emptyMap())

    /** The shared lists by their playlist id, as they change. */
    val shareStateChanges: StateFlow<Map<String, SharedPlaylistLocalState>> = states.asStateFlow()

    /** Lists just shared, to highlight; the library gives its lists no numeric ids, so none come. */
    val sharedTagIds: Flow<Long> = emptyFlow()

    init {
        // A new sharing session reads its lists from the server; without one there are none.
        scope.launch {
            sharingSession.collect { session ->
                states.value = if (session == null) emptyMap() else runCatching { api.list(session.token) }
                    .map { remotes -> remotes.associate { it.playlistId to localState(it) } }
                    .getOrElse { states.value }
            }
        }
    }

    /** Lists that exist at their source can be shared. */
    fun isTagShareable(tag: Tag): Boolean = tag.source is TagSource.Active

    fun shareStateFor(tag: Tag): SharedPlaylistLocalState? {
        val key = TagKeys.keyOf(tag)
        return states.value.values.firstOrNull { ties()[it.playlistId] == key }
    }

    suspend fun checkShareable(tag: Tag): Boolean = isTagShareable(tag) && sharingSession.value != null

    /** Shares [tag] with its tracks as they are now; this account owns the shared list. */
    suspend fun share(tag: Tag): Result<SharedPlaylistLocalState> = withSession { session ->
        val kind = if (tag.type == TagType.Tag) SharedListKind.TAG else SharedListKind.PLAYLIST
        val remote = api.share(session.token, tag.name, kind, session.name, tracksOf(tag).map(::sharedTrack))
        tie(remote.playlistId, TagKeys.keyOf(tag))
        put(remote)
    }

    suspend fun enableCollaboration(playlistId: String): Result<SharedPlaylistLocalState> = withSession { session ->
        put(api.enableCollaboration(session.token, playlistId))
    }

    /** Does what [confirmation] asked: stop sharing (the owner), leave (a member) or stop collaborating. */
    suspend fun confirm(confirmation: SharedPlaylistDialogState.Confirmation, playlistId: String): Result<Unit> = withSession { session ->
        when (confirmation) {
            SharedPlaylistDialogState.Confirmation.StopCollaborating -> {
                api.stopCollaborating(session.token, playlistId)
                states.value[playlistId]?.let { state ->
                    states.update { it + (playlistId to state.copy(collaborative = false, collaborationUrl = null)) }
                }
            }
            SharedPlaylistDialogState.Confirmation.StopSharing -> {
                api.stopSharing(session.token, playlistId)
                forget(playlistId)
            }
            SharedPlaylistDialogState.Confirmation.Leave -> {
                api.leave(session.token, playlistId)
                localList(playlistId)?.let { tags.markTagAsPendingDeletion(it) }
                forget(playlistId)
            }
        }
    }

    suspend fun previewInvite(token: String): Result<SharedPlaylistInvite> = withSession { session -> api.preview(session.token, token) }

    /** Joins the list behind the invite [token] and makes its list here; gives its playlist id. */
    suspend fun join(token: String): Result<String> = withSession { session ->
        val remote = api.join(session.token, token, session.name)
        if (localList(remote.playlistId) == null) {
            val type = if (remote.kind == SharedListKind.TAG) TagType.Tag else TagType.Playlist
            val list = tags.createNewTag(remote.name, emptyList(), type, emptyList()).getOrElse { throw it }.single()
            val found = remote.tracks.mapNotNull { libraryTrackOf(it) }
            if (found.isNotEmpty()) tags.addPlaylistEntries(found.map { PlaylistEntryRef(it, null) }, list).getOrElse { throw it }
            tie(remote.playlistId, TagKeys.keyOf(list))
        }
        put(remote).playlistId
    }

    private suspend fun <T> withSession(block: suspend (SharingSession) -> T): Result<T> {
        val session = sharingSession.value ?: return Result.failure(IllegalStateException("Sharing needs a signed-in supporter"))
        return runCatching { block(session) }
    }

    private fun put(remote: SharedPlaylistRemote): SharedPlaylistLocalState =
        localState(remote).also { state -> states.update { it + (remote.playlistId to state) } }

    private fun forget(playlistId: String) {
        states.update { it - playlistId }
        writeTies(ties() - playlistId)
    }

    private fun localState(remote: SharedPlaylistRemote): SharedPlaylistLocalState {
        // A tie is the list's key: "<source type>:<source id>:<list id>".
        val parts = ties()[remote.playlistId]?.split(':', limit = 3)
        return SharedPlaylistLocalState(
            playlistId = remote.playlistId,
            name = remote.name,
            kind = remote.kind,
            role = remote.role,
            members = remote.members,
            inviteUrl = remote.inviteUrl,
            collaborationUrl = remote.collaborationUrl,
            collaborative = remote.collaborative,
            canEdit = remote.canEdit,
            ownerListRef = parts?.let { "${it[0]}:${it[2]}" },
            localSourceId = parts?.get(1)?.toLongOrNull(),
        )
    }

    private suspend fun localList(playlistId: String): Tag? {
        val key = ties()[playlistId] ?: return null
        return tags.fetchTags().getOrNull()?.firstOrNull { TagKeys.keyOf(it) == key }
    }

    /** The list's tracks, in its order when it has one. */
    private suspend fun tracksOf(tag: Tag): List<Track2> =
        if (tag.capabilities.hasOrder) {
            val ids = tags.getPlaylistPositionsForTag(tag).mapNotNull { it.trackId }
            val tracks = tags.getTracksByIds(ids.distinct())
            ids.mapNotNull(tracks::get)
        } else {
            tags.getAllTracksByTag(tag).first()
        }

    private fun sharedTrack(track: Track2) = SharedPlaylistTrack(
        title = track.info.title,
        artists = track.info.artists.map { it.name },
        album = track.info.albumTitle,
        durationSeconds = track.info.durationSeconds,
    )

    /** The library's track with [track]'s title and, when it names any, one of its artists. */
    private suspend fun libraryTrackOf(track: SharedPlaylistTrack): Long? =
        tags.getAllTracks(ContainsNode("title", track.title)).getOrNull()?.firstOrNull { candidate ->
            candidate.info.title.equals(track.title, ignoreCase = true) &&
                (track.artists.isEmpty() || candidate.info.artists.any { a -> track.artists.any { it.equals(a.name, ignoreCase = true) } })
        }?.id

    private fun ties(): Map<String, String> =
        settings[TIES_KEY]?.let { runCatching { json.decodeFromString(tiesSerializer, it) }.getOrNull() }.orEmpty()

    private fun tie(playlistId: String, listKey: String) = writeTies(ties() + (playlistId to listKey))

    private fun writeTies(ties: Map<String, String>) {
        settings[TIES_KEY] = json.encodeToString(tiesSerializer, ties)
    }

    private companion object {
        const val TIES_KEY = "shared_playlist_lists"
        val json = Json
        val tiesSerializer = MapSerializer(String.serializer(), String.serializer())
    }
}
