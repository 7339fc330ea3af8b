package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TrackSourceKey
import com.velnoro.p3.domain.core.playlistTagScopeKey

/**
 * Extracts the source name from a [TrackScope], or null if not a Source.
 */
fun TrackScope.sourceNameOf(): String? = (this as? TrackScope.SourceScope)?.sourceName

/**
 * Extracts the child key from a [TrackScope], or null if not a Source with a childKey.
 */
fun TrackScope.childKeyOf(): String? = (this as? TrackScope.SourceScope)?.childKey

/**
 * Extracts the playlist tag from a [TrackScope], or null if not a Playlist.
 */
fun TrackScope.playlistTagOf(): Tag? = (this as? TrackScope.PlaylistScope)?.tag

/** The per-provider capture-child-scope key for a specific provider. */
fun captureProviderKey(provider: String): String = "capture:provider:$provider"

/**
 * Maps a [TrackScope] to its [TrackSourceKey], or null for scopes without one.
 */
fun TrackScope.toSourceKey(): TrackSourceKey? = when (this) {
    is TrackScope.SourceScope -> childKey?.let { TrackSourceKey.fromChildKey(it) }
    is TrackScope.PlaylistScope -> TrackSourceKey.fromPlaylist(tag)
    else -> null
}

/**
 * Canonical scope key for this [TrackScope].
 *
 * Per-provider capture children emit `capture:provider:X`. Bare `Captured`
 * uses `capture:all`, bare `Source` uses `source:<name>`.
 */
fun TrackScope?.toScopeKey(): String = when (this) {
    is TrackScope.SourceScope -> when (val ck = childKey) {
        // Without a child key the scope covers the whole named source, e.g. "source:Music".
        null -> "source:$sourceName"
        else -> when {
            // Folder and file-source child keys already carry the prefix, so they pass through
            // unchanged instead of gaining a second "source-child:".
            ck.startsWith("source-child:folder:") -> ck
            ck.startsWith("source-child:file-source:") -> ck
            else -> "source-child:$ck"
        }
    }
    is TrackScope.PlaylistScope -> "playlist:${playlistTagScopeKey(tag)}"
    // "source:all" shares the "source:" prefix, so a source literally named "all" would give the
    // same key.
    // No scope is the whole library's.
    TrackScope.AllSources, null -> "source:all"
    // Hidden tracks have a fixed key because this scope carries no parameters.
    TrackScope.HiddenTracks -> "hidden:tracks"
    is TrackScope.CapturedScope -> provider?.let { captureProviderKey(it) } ?: "capture:all"
}
