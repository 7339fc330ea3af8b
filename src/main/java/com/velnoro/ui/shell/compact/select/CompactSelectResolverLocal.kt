package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provides a [SharedPlaylistLookup] to composables below it.
 *
 * Defaults to a resolver of null, so callers that can tolerate the fallback
 * may mount without an explicit provider.
 */
internal val resolverLocal: ProvidableCompositionLocal<SharedPlaylistLookup?> = staticCompositionLocalOf<SharedPlaylistLookup?> {
    // Without a provider the value read is null, so readers must handle a missing lookup. Being
    // static, a new provided value recomposes everything under the provider.
    defaultResolver()
}

private fun defaultResolver(): SharedPlaylistLookup? = null
