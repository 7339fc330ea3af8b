package com.velnoro.p3.data.inbox

import com.velnoro.p3.api.inbox.InboxApi
import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxFeedLookup
import com.velnoro.p3.api.inbox.InboxFollow
import com.velnoro.p3.api.inbox.InboxFollowRequest
import com.velnoro.p3.api.inbox.InboxHandle
import com.velnoro.p3.api.inbox.InboxSnapshot
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.inbox.InboxGroup
import com.velnoro.p3.domain.inbox.InboxRowMatch
import com.velnoro.p3.domain.inbox.InboxFormat
import com.velnoro.p3.domain.inbox.InboxItem
import com.velnoro.p3.domain.inbox.InboxUnavailable
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.errors.PlatformException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Chorus feed of the signed-in account, on the program's server through [api]. The feed is
 * loaded by [refresh]; each change is sent to the server and, once it is saved, shown from the
 * server's answer. Signed out, or with no server set, the feed is unavailable. Each loaded entry
 * is set against the library ([tracks], [sources]): a track of it that a library track holds under
 * the same title and artist is the user's own.
 */
class InboxRepositoryImpl(
    private val api: InboxApi,
    private val auth: AuthSession,
    private val scope: CoroutineScope,
    private val tracks: TrackDao? = null,
    private val sources: SourceRepository? = null,
) : InboxFormat {
    private val state = MutableStateFlow(InboxItem())

    init {
        // Signing in or out reloads a feed already loaded, so it no longer shows the other state.
        scope.launch {
            auth.state.map { it is AuthState.ActiveSession }.distinctUntilChanged().drop(1)
                .collect { if (state.value.isLoaded) load() }
        }
    }

    override fun state(): StateFlow<InboxItem> = state.asStateFlow()

    override fun refresh() {
        scope.launch { load() }
    }

    private suspend fun load() {
        val token = token()
        if (token == null || !api.isConfigured) {
            val why = if (token == null) InboxUnavailable.SignedOut else InboxUnavailable.Unsupported
            state.value = InboxItem(isLoaded = true, unavailable = why)
            return
        }
        state.update { it.copy(isLoading = true) }
        runCatching { api.inbox(token) }
            .onSuccess { show(it) }
            .onFailure { error ->
                // A server without the feed answers that it has no such page.
                val unsupported = (error as? PlatformException)?.code == "http_404"
                state.update {
                    it.copy(isLoading = false, isOffline = !unsupported, unavailable = InboxUnavailable.Unsupported.takeIf { unsupported })
                }
            }
    }

    private suspend fun show(snapshot: InboxSnapshot) {
        val groups = groups(snapshot.entries)
        state.update {
            it.copy(
                entries = snapshot.entries,
                groupsById = groups,
                alreadyOwnedIds = groups.filterValues { group -> group.entries.isNotEmpty() && group.newEntries.isEmpty() }.keys,
                follows = snapshot.follows,
                handle = snapshot.handle,
                handleHost = snapshot.handleHost,
                checkedAtMs = snapshot.checkedAtMs,
                isLoaded = true,
                isLoading = false,
                isOffline = false,
                unavailable = null,
            )
        }
    }

    /**
     * How each entry meets the library: its tracks (the entry itself when it lists none), each
     * owned when a library track has its title and one of its artists (any artist when it names
     * none), with the sources that hold it; else new.
     */
    private suspend fun groups(entries: List<InboxEntry>): Map<String, InboxGroup> {
        val dao = tracks ?: return emptyMap()
        val library = dao.getLibraryTracks().groupBy { it.title.trim().lowercase() }
        if (library.isEmpty()) return emptyMap()
        val sourcesById = mutableMapOf<Long, Source?>()
        return entries.associate { entry ->
            val items = entry.tracks.map { Triple(it.ref, it.title, it.artists.ifEmpty { entry.artists }) }
                .ifEmpty { listOf(Triple(entry.id, entry.title, entry.artists)) }
            val owned = items.associate { (ref, title, artists) ->
                val names = artists.map { it.name.lowercase() }
                ref to library[title.trim().lowercase()]?.firstOrNull { track ->
                    // The library keeps a track's artists one a line.
                    names.isEmpty() || track.artists.lowercase().lines().any { it.trim() in names }
                }
            }
            val holders = owned.values.filterNotNull().associate { track ->
                track.id to dao.getSourceTracks(track.id).mapNotNull { held -> sourcesById.getOrPut(held.sourceId) { sources?.get(held.sourceId)?.source } }.distinct()
            }
            entry.id to InboxGroup(
                matches = items.map { (ref) ->
                    owned[ref]?.let { InboxRowMatch.Owned(ref, holders[it.id].orEmpty().map { source -> source.displayName }) } ?: InboxRowMatch.Fresh(ref)
                },
                entries = items.map { it.first },
                newEntries = items.map { it.first }.filter { owned[it] == null },
                owned = items.filter { owned[it.first] != null }.map { it.second },
                libraryTrackIds = owned.values.filterNotNull().map { it.id }.distinct(),
                librarySources = holders.values.flatten().distinct(),
            )
        }
    }

    override fun findEntry(id: String): InboxEntry? = state.value.entries.firstOrNull { it.id == id }

    override suspend fun followIds(id: String): List<Long> = state.value.groupsById[id]?.libraryTrackIds.orEmpty()

    override suspend fun setStatus(id: String, status: String): Boolean = changeEntry { api.setState(it, id, status) }

    override suspend fun saveAnnotation(id: String, text: String): Boolean = changeEntry { api.setNote(it, id, text) }

    override fun annotate(id: String, text: String) {
        scope.launch { saveAnnotation(id, text) }
    }

    private suspend fun changeEntry(call: suspend (String) -> InboxEntry): Boolean = attempt { token ->
        val entry = call(token)
        state.update { current -> current.copy(entries = current.entries.map { if (it.id == entry.id) entry else it }) }
    }.isSuccess

    override suspend fun checkAllFollows(): Boolean = attempt { show(api.checkAll(it)) }.isSuccess

    override suspend fun resolveFeed(input: String, wantFollowing: Boolean, authorisedOnly: Boolean): Result<InboxFeedLookup> =
        attempt { api.lookup(it, input, wantFollowing) }.map { lookup ->
            // A music server is offered to connect only where the program connects music servers.
            if (lookup.problem == "music_server" && !authorisedOnly) lookup.copy(problem = "nothing_to_follow") else lookup
        }

    override suspend fun follow(request: InboxFollowRequest): Result<InboxFollow> =
        attempt { api.follow(it, request) }.onSuccess { load() }

    override suspend fun unfollow(id: String): Boolean = attempt { token ->
        api.unfollow(token, id)
        load()
    }.isSuccess

    override suspend fun setFollowing(id: String, following: Boolean): Boolean = attempt { token ->
        val follow = api.setPaused(token, id, !following)
        state.update { current -> current.copy(follows = current.follows.map { if (it.id == follow.id) follow else it }) }
    }.isSuccess

    override suspend fun claimHandle(handle: String): Result<InboxHandle> =
        attempt { api.claimHandle(it, handle) }.onSuccess { claimed -> state.update { it.copy(handle = claimed) } }

    override suspend fun disableHandle(): Boolean = attempt { token ->
        api.disableHandle(token)
        state.update { it.copy(handle = null) }
    }.isSuccess

    private suspend fun <T> attempt(call: suspend (String) -> T): Result<T> {
        val token = token() ?: return Result.failure(PlatformException("signed_out"))
        return runCatching { call(token) }
    }

    private fun token(): String? = (auth.state.value as? AuthState.ActiveSession)?.accessToken()
}
