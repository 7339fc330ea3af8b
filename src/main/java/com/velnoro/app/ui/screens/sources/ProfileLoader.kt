package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadCache
import kotlinx.coroutines.CoroutineScope

internal class ProfileLoader(
    private val cache: BandcampDownloadCache,
    private val owner: SourcesViewModel5,
) {
    /**
     * The scope argument is not used; the load runs in the caller's coroutine.
     */
    suspend fun runLoad(scope: CoroutineScope) {
        // Failures are ignored; only a successful load updates the state.
        runCatching { cache.load() }.onSuccess { devices ->
            owner.devices.value = devices
        }
    }
}
