package com.velnoro.p3.platform.spotify.api

import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.oauth.ServiceAuth

/** The Spotify sign-in (a stand-in, see ServiceAuth); [syncNow] syncs the Spotify source while signed in. */
class SpotifyAuth(
    private val sources: SourceRepository,
    private val syncService: BackgroundSyncService,
) : ServiceAuth("spotify") {
    fun authStates() = authState

    suspend fun refreshSession() = refresh()

    suspend fun clear() = signOut()

    suspend fun disconnect() = signOut()

    suspend fun syncNow() {
        if (token == null) return
        sources.getOrCreateSpotify().onRight(syncService::startSync)
    }
}
