package com.velnoro.playlist.ui.shell.sharedplaylist

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.api.sharedplaylist.SharedListKind

/**
 * Gives a null controller when none is provided, so callers must handle its absence.
 */
private fun defaultController(): SharedPlaylistDialogViewModel? = null

/**
 * Each read of the default builds a fresh state holding an empty set.
 */
private fun emptyMemberNames(): State<Set<String>> = mutableStateOf(emptySet())

private fun emptyListIds(): State<Set<Long>> = mutableStateOf(emptySet())

/** The shared-list controller; null when none is provided. */
val sharedListControllerLocal: ProvidableCompositionLocal<SharedPlaylistDialogViewModel?> =
    staticCompositionLocalOf { defaultController() }

/** The shared-list controller under the name the sidebar's and the rows' callers use. */
val LocalSharedListController: ProvidableCompositionLocal<SharedPlaylistDialogViewModel?> get() = sharedListControllerLocal

/** Defaults to an empty set. */
val memberNamesLocal: ProvidableCompositionLocal<State<Set<String>>> =
    staticCompositionLocalOf { emptyMemberNames() }

/** Ids of shared lists; empty by default. */
val sharedListIdsLocal: ProvidableCompositionLocal<State<Set<Long>>> =
    staticCompositionLocalOf { emptyListIds() }

/** Builds a source-child key for a shared list of the given kind. */
fun buildSourceChildKey(owner: String, id: Long, suffix: String, kind: SharedListKind): String {
    // The kind goes into the prefix so a playlist and a tag with the same owner and id get
    // distinct keys.
    val prefix = when (kind) {
        SharedListKind.PLAYLIST -> "source-child:playlist:"
        SharedListKind.TAG -> "source-child:tag:"
    }
    return prefix + "$owner:$id:$suffix"
}

/** Builds the source-child key for a shared list under the Tangle source with id 0. */
fun buildTangleSourceChildKey(owner: String, kind: SharedListKind): String {
    // Fixed to source "Tangle" with id 0; parseSourceChild matches only these two prefixes.
    val prefix = when (kind) {
        SharedListKind.PLAYLIST -> "source-child:playlist:Tangle:0:"
        SharedListKind.TAG -> "source-child:tag:Tangle:0:"
    }
    return prefix + owner
}

/** Splits a key built by [buildTangleSourceChildKey] back into its name and kind; null for any other key. */
fun parseSourceChild(s: String): Pair<String, SharedListKind>? {
    // A name containing colons comes back whole, because only the prefix is removed.
    return when {
        s.startsWith("source-child:playlist:Tangle:0:") ->
            Pair(s.removePrefix("source-child:playlist:Tangle:0:"), SharedListKind.PLAYLIST)

        s.startsWith("source-child:tag:Tangle:0:") ->
            Pair(s.removePrefix("source-child:tag:Tangle:0:"), SharedListKind.TAG)

        else -> null
    }
}

/**
 * Drops the kind; null when the key has neither Tangle prefix.
 */
fun parseSourceChildName(sourceChildName: String): String? = parseSourceChild(sourceChildName)?.first
