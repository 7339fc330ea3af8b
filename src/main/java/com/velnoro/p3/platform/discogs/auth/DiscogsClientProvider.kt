package com.velnoro.p3.platform.discogs.auth

import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.oauth.ServiceAuth

/** The Discogs sign-in (a stand-in, see ServiceAuth); [sync] signs in (the page's connect), or syncs the Discogs source while signed in. */
class DiscogsClientProvider(
    private val sources: SourceRepository,
    private val syncService: BackgroundSyncService,
) : ServiceAuth("discogs") {
    fun platformState() = authState

    suspend fun disconnect() = signOut()

    suspend fun sync() {
        if (token == null) return connect()
        sources.getOrCreateDiscogs().onRight(syncService::startSync)
    }
}
