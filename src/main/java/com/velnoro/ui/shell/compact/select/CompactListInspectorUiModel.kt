package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.shell.compact.library.CompactLibraryLeading

/** Facts the list-details inspector header is built from. */
@Immutable
data class CompactListInspectorUiModel(
    val title: String,
    val subtitle: String? = null,
    val syncedLine: String? = null,
    val leading: CompactLibraryLeading = CompactLibraryLeading.Playlist,
    val sourceKind: SourceKind? = null,
    val canSync: Boolean = false,
    val isSyncing: Boolean = false,
    private val syncPlatformName: String? = null,
    val isPinned: Boolean? = null,
    val canRename: Boolean = false,
    val openLabel: String? = null,
    val deleteLabel: String? = null,
) {
    /** Explains the sync action, naming the platform when one is known. */
    val syncHint: String
        get() = "Gets the latest from ${syncPlatformName ?: "your sources"}. You review changes first."

    companion object {
        /** The header of a list nothing more is known about. */
        val Default = CompactListInspectorUiModel(title = "")
    }
}
