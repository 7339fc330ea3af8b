/*
 * Shows a focusable popup context menu for one library row, placed by a position provider built
 * from the anchor value. LibraryRowContextMenu opens the Popup, PopupContent draws a popover, and
 * MenuContent stacks menu sections that it picks from the flags in the options object. The
 * captureOnly flag splits the menu into a capture set and a library set. Every item only forwards
 * its click to a callback on the actions object, and the remembered position provider is the only
 * state held here.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.library.TrackLibraryAction
import com.velnoro.p3.domain.library.TrackLibraryActionOption
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownload
import com.velnoro.p3.ui.designsystem.components.TangleMenuItem
import com.velnoro.p3.ui.designsystem.components.TangleMenuSection
import com.velnoro.p3.ui.designsystem.components.TangleMenuSectionHeader
import com.velnoro.p3.ui.designsystem.components.TanglePopover
import com.velnoro.music.ui.designsystem.icons.AppIcons

@Composable
internal fun LibraryRowContextMenu(
    anchor: Long,
    options: LibraryRowContextMenuOptions = LibraryRowContextMenuOptions(),
    actions: LibraryRowContextMenuActions,
) {
    Popup(
        popupPositionProvider = remember(anchor) { popupPositionProvider(anchor) },
        onDismissRequest = actions.onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        PopupContent(options, actions)
    }
}

private fun onTrackAction(actions: LibraryRowContextMenuActions, action: TrackLibraryActionOption) {
    actions.onLibraryVisibilityAction(action)
}

@Composable
private fun MenuItems(actions: LibraryRowContextMenuActions, options: LibraryRowContextMenuOptions) {
    // This copy item is always shown first, in both capture and library mode.
    TangleMenuItem(
        label = "Copy artist & track name",
        onClick = actions.onCopyArtistAndTrackName,
        leadingIcon = AppIcons.copy(),
        testTag = "library-row-context-menu-copy-artist-track-name",
    )
    // Copy link needs both flags: it appears only in capture mode, and only when
    // showCopySharedLink is set.
    if (options.captureOnly && options.showCopySharedLink) {
        TangleMenuItem(
            label = "Copy link",
            onClick = actions.onCopySharedLink,
            leadingIcon = AppIcons.link(),
            testTag = "library-row-context-menu-copy-shared-link",
        )
    }
    if (!options.captureOnly) {
      // Each visibility action becomes its own item, in list order, and an empty list adds
      // nothing.
      for (option in options.libraryVisibilityActions) {
          // HIDE and HIDE_ALL get the eye-off icon, and every other action gets the open eye. The
          // test tag uses the enum name, so HIDE gives "library-row-context-menu-HIDE".
          val isHide = option.action == TrackLibraryAction.HIDE || option.action == TrackLibraryAction.HIDE_ALL
          TangleMenuItem(
              label = option.label,
              onClick = { onTrackAction(actions, option) },
              leadingIcon = if (isHide) AppIcons.eyeOff() else AppIcons.eye(),
              testTag = "library-row-context-menu-${option.action.name}",
          )
      }
      TangleMenuItem(
          label = "Add to playlist",
          onClick = actions.onAddToPlaylist,
          leadingIcon = AppIcons.badgePlus(),
          testTag = "library-row-context-menu-add-to-playlist",
      )
      TangleMenuItem(
          label = "Add to tag",
          onClick = actions.onAddToTag,
          leadingIcon = AppIcons.badgePlus(),
          testTag = "library-row-context-menu-add-to-tag",
      )
      if (options.showMergeTracks) {
          TangleMenuItem(
              label = "Merge tracks",
              onClick = actions.onMergeTracks,
              leadingIcon = AppIcons.merge(),
              testTag = "library-row-context-menu-merge-tracks",
          )
      }
      if (options.showUnmergeTrack) {
          TangleMenuItem(
              label = "Split tracks",
              onClick = actions.onUnmergeTrack,
              leadingIcon = AppIcons.split(),
              testTag = "library-row-context-menu-unmerge-track",
          )
      }
    } else {
      // The capture branch replaces all of the library items above, keeping only the shared copy
      // item.
      if (options.showShowInLibrary) {
          TangleMenuItem(
              label = "Show in Captured playlist",
              onClick = actions.onShowInLibrary,
              leadingIcon = AppIcons.playlist(),
              testTag = "library-row-context-menu-show-in-library",
          )
      }
      // Try again uses the same flag that MenuContent checks before it adds the Delete section.
      if (options.showCapturePostActions) {
          TangleMenuItem(
              label = "Try again",
              onClick = actions.onTryAgainCapture,
              leadingIcon = AppIcons.retry(),
              testTag = "library-row-context-menu-capture-try-again",
          )
      }
    }
}

@Composable
private fun BandcampDownloadItems(options: LibraryRowContextMenuOptions, actions: LibraryRowContextMenuActions) {
  // One item is made per download device, and its tag carries the device id, so two devices with
  // the same id would share a tag.
  for (download in options.bandcampDownloadDevices) {
      TangleMenuItem(
          label = download.title,
          onClick = { onBandcampDownload(actions, download) },
          leadingIcon = AppIcons.download(),
          testTag = "library-row-context-menu-bandcamp-download-${download.id}",
      )
  }
}

private fun onBandcampDownload(actions: LibraryRowContextMenuActions, download: BandcampDownload) {
    actions.onBandcampDownload(download)
}

@Composable
private fun DeleteItem(actions: LibraryRowContextMenuActions) {
    TangleMenuItem(
        label = "Delete",
        onClick = actions.onDeleteCapture,
        leadingIcon = AppIcons.trash(),
        testTag = "library-row-context-menu-capture-delete",
    )
}

@Composable
private fun RemoveFromCurrentItem(options: LibraryRowContextMenuOptions, actions: LibraryRowContextMenuActions) {
    TangleMenuItem(
        label = options.removeFromCurrentLabel,
        onClick = actions.onRemoveFromCurrent,
        leadingIcon = AppIcons.remove(),
        testTag = "library-row-context-menu-remove-from-current",
    )
}

@Composable
private fun MenuContent(options: LibraryRowContextMenuOptions, actions: LibraryRowContextMenuActions) {
    // The first section has no title and holds the main items. Each later section is preceded by a
    // TangleMenuSectionHeader as a divider.
    TangleMenuSection(null) {
        MenuItems(actions, options)
    }
    // The Bandcamp section is shown only outside capture mode, and only when at least one device
    // is listed.
    if (!options.captureOnly && options.bandcampDownloadDevices.isNotEmpty()) {
        TangleMenuSectionHeader()
        TangleMenuSection("Download from Bandcamp") { BandcampDownloadItems(options, actions) }
    }
    // Delete sits in its own section after Try again, and only in capture mode.
    if (options.captureOnly && options.showCapturePostActions) {
        TangleMenuSectionHeader()
        TangleMenuSection(null) { DeleteItem(actions) }
    }
    // A null label means there is nothing to remove from, so the section is left out entirely.
    if (!options.captureOnly && options.removeFromCurrentLabel != null) {
        TangleMenuSectionHeader()
        TangleMenuSection(null) { RemoveFromCurrentItem(options, actions) }
    }
}

@Composable
private fun PopupContent(options: LibraryRowContextMenuOptions, actions: LibraryRowContextMenuActions) {
    TanglePopover(
        shadow = false,
        testTag = "library-row-context-menu",
    ) {
        MenuContent(options, actions)
    }
}
