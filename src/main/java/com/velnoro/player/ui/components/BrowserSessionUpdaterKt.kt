package com.velnoro.player.ui.components

import com.velnoro.p3.domain.playback.browsersession.BrowseOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.mp.KoinPlatform

/**
 * Saves [browserSessionJson] through the [BrowseOrder] on the default dispatcher.
 * Best-effort: failures are swallowed, and it is a no-op before Koin is up or when
 * no [BrowseOrder] can be resolved.
 */
suspend fun persistSession(browserSessionJson: String) {
    val koin = KoinPlatform.getKoinOrNull() ?: return
    // A failed resolution returns instead of throwing, so callers never see a Koin error.
    val order = runCatching { koin.get<BrowseOrder>() }.getOrNull() ?: return
    withContext(Dispatchers.Default) {
        // The current state is read inside the try, so a failing state read is swallowed too.
        runCatching { order.save(browserSessionJson, order.state().current()) }
    }
}
