/*
 * Builds a track row's context-menu entries and shows a sub-sheet when a chosen action needs a
 * further choice. Items go to the controller only while it names this track current. Choosing Hide
 * or Bandcamp download sets a local flag instead of acting at once. That flag both suppresses the
 * controller and opens the matching sheet, and each sheet clears its flag on dismiss or selection.
 */
package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.player.ui.shell.compact.CompactAction
import com.velnoro.player.ui.shell.compact.CompactBandcampDownloadSheet
import com.velnoro.player.ui.shell.compact.CompactHideSheet
import com.velnoro.player.ui.shell.compact.CompactState
import com.velnoro.player.ui.shell.compact.TrackDetailsState

/**
 * Provides the context menu for a track row.
 *
 * While the controller reports [trackId] as current, submits the menu items to
 * [CompactContextMenuController] keyed by [trackId]. The controller is suppressed while
 * the hide or Bandcamp download sub-sheet is pending.
 */
@Composable
internal fun CompactTrackMenuProvider(
    trackId: Long,
    state: TrackDetailsState,
    onAction: (CompactAction) -> Unit,
    onShowDetails: () -> Unit,
) {
    // Without a controller nothing is composed, not even a pending sheet.
    val controller = LocalCompactContextMenu.current ?: return
    val track = state.compactState as? CompactState.Track
    // Keyed on trackId so a row reused for another track starts with no sheet pending.
    var pendingHide by remember(trackId) { mutableStateOf(false) }
    var pendingDownload by remember(trackId) { mutableStateOf(false) }

    if (track != null && controller.isCurrent(trackId)) {
        val menuItems = toMenuItems(
            sections = trackMenuItems(track),
            dispatch = { action ->
                when (action) {
                    is ContextMenuAction.Details -> onAction(action.action)
                    ContextMenuAction.ShowDetails -> onShowDetails()
                    ContextMenuAction.Hide -> pendingHide = true
                    ContextMenuAction.BandcampDownload -> pendingDownload = true
                }
            },
        )
        // Runs after each successful composition, so the controller receives items built from the
        // latest track and callbacks.
        SideEffect {
            controller.updateItems(trackId, menuItems) {}
        }
    }

    val suppressed = pendingHide || pendingDownload
    DisposableEffect(controller, suppressed) {
        // A fresh object per effect run lets onDispose release exactly this run's suppression once
        // suppressed flips or the provider leaves composition.
        val token = Any()
        if (suppressed) {
            controller.suppress(token)
        }
        onDispose { controller.unsuppress(token) }
    }

    // The suppression effect is registered before this exit, so it stays in place even when the
    // state is not a Track.
    val manage = track?.manage() ?: return

    if (pendingHide && manage.hideOptions.isNotEmpty()) {
        CompactHideSheet(
            options = manage.hideOptions,
            onDismiss = { pendingHide = false },
            onSelect = { key ->
                pendingHide = false
                onAction(CompactAction.LibraryVisibility(key))
            },
        )
    }

    if (pendingDownload && manage.bandcampDownloadDevices.isNotEmpty()) {
        CompactBandcampDownloadSheet(
            devices = manage.bandcampDownloadDevices,
            onDismiss = { pendingDownload = false },
            onSelect = { key ->
                pendingDownload = false
                onAction(CompactAction.BandcampDownload(key))
            },
        )
    }
}
