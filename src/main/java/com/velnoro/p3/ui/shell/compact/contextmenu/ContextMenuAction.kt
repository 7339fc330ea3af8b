package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.player.ui.shell.compact.CompactAction
import com.velnoro.player.ui.shell.compact.CompactState

/**
 * The four types of compact track context-menu actions.
 *
 * [Details] carries a [CompactAction] to pass on to the action callback.
 * [ShowDetails] invokes the details callback. [Hide] and [BandcampDownload] trigger their
 * sub-sheets.
 */
sealed interface ContextMenuAction {
    /**
     * Only this case reaches the caller's action callback; the others are handled inside the
     * provider or by the details callback.
     */
    data class Details(val action: CompactAction) : ContextMenuAction
    data object ShowDetails : ContextMenuAction
    /**
     * Sets a pending flag rather than acting at once, so a sub-sheet can ask for the choice first.
     */
    data object Hide : ContextMenuAction
    data object BandcampDownload : ContextMenuAction
}

/**
 * A track's context menu, its manage rows in their order: copy the artist and title, split a merged
 * track, hide (its sheet asks how), show it again, download it from Bandcamp, remove it from the library.
 */
internal fun trackMenuItems(track: CompactState.Track): List<List<CompactMenuItem<ContextMenuAction>>> {
    val manage = track.manage()
    fun item(action: ContextMenuAction, label: String, icon: ImageVector, name: String, destructive: Boolean = false) =
        CompactMenuItem(action, label, icon, MenuTags.menuItemTag(name), destructive)
    val first = listOfNotNull(
        item(ContextMenuAction.Details(CompactAction.CopyArtistAndTrack), "Copy artist & track name", AppIcons.copy(), "copy-artist-track"),
        if (track.track.links.size > 1) item(ContextMenuAction.Details(CompactAction.Split), "Split tracks", AppIcons.split(), "split") else null,
    )
    val second = listOfNotNull(
        if (manage.hideOptions.isNotEmpty()) item(ContextMenuAction.Hide, "Hide…", AppIcons.eyeOff(), "hide") else null,
        manage.showInLibraryId?.let { item(ContextMenuAction.Details(CompactAction.LibraryVisibility(it)), "Show in library", AppIcons.eye(), "show-in-library") },
        if (manage.bandcampDownloadDevices.isNotEmpty()) item(ContextMenuAction.BandcampDownload, "Download from Bandcamp", AppIcons.download(), "bandcamp-download") else null,
    )
    val last = listOfNotNull(
        manage.removeFromLibraryId?.let { item(ContextMenuAction.Details(CompactAction.LibraryVisibility(it)), "Remove from library", AppIcons.trash(), "remove", destructive = true) },
    )
    return listOf(first, second, last).filter { it.isNotEmpty() }
}
