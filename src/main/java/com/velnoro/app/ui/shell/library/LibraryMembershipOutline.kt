/*
 * Lets a composable publish a set of track ids under a string key into the membership state it is
 * given, and works out which track ids a menu selection or list request refers to. Without a
 * provider, the fallback state is inactive, so publishing does nothing.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.velnoro.p3.ui.menus.tagmenu.TagMenuSelection
import com.velnoro.app.ui.shell.dialogs.CreateListRequest

internal val LocalMembershipState: ProvidableCompositionLocal<LibraryMembershipState> =
    staticCompositionLocalOf { membershipState }

/** Fallback state; inactive, so publishing into it has no effect. */
private val membershipState: LibraryMembershipState = LibraryMembershipState(false)

/** Selected track IDs for descendants; defaults to a constant empty set. */
internal val LocalSelectedTrackIds: ProvidableCompositionLocal<State<Set<Long>>> =
    staticCompositionLocalOf { selectedTrackIds }

private val selectedTrackIds: State<Set<Long>> = mutableStateOf(emptySet())

@Composable
internal fun PublishLibraryMembershipOutline(
    key: String,
    ids: Set<Long>,
) {
    val membership = LocalMembershipState.current
    // This runs after every successful recomposition, so the stored set follows the latest ids.
    SideEffect {
        membership.setMembership(key, ids)
    }
    // Keyed on both the state and the key, so when either changes, the old key is cleared from the
    // old state. For example, a key change from "a" to "b" removes "a" while the side effect
    // writes "b".
    DisposableEffect(membership, key) {
        onDispose {
            membership.setMembership(key, emptySet())
        }
    }
}

internal fun TagMenuSelection.trackIdsOf(): Set<Long> =
    when (this) {
        is TagMenuSelection.SingleSelection -> setOf(trackId)
        is TagMenuSelection.BulkSelection -> trackIds
    }

internal fun resolveTrackIds(
    selection: TagMenuSelection?,
    playlistLinkRowContextMenu: CreateListRequest?,
): Set<Long> {
    // A tag-menu selection takes priority over the list request's context.
    selection?.let { return it.trackIdsOf() }
    val trackIds = playlistLinkRowContextMenu?.assignmentContext?.trackIds
    // Duplicates collapse here; [3, 3, 5] becomes {3, 5}.
    if (trackIds != null) return trackIds.toSet()
    return emptySet()
}
