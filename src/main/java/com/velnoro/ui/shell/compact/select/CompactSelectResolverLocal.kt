package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The shared playlists the compact select drawer looks its lists up in; null where none are shared. */
internal val CompactSelectResolverLocal: ProvidableCompositionLocal<SharedPlaylistLookup?> = staticCompositionLocalOf { null }
