package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.shell.compact.library.CompactLibraryLeading

/**
 * Optional rich header content for a compact list sheet: a leading
 * [CompactLibraryLeading] art tile, a subtitle, the source kind, a
 * synced line with a Sync action, and an open label. Every field
 * defaults to `null` (or `false`), so the header works with a partial
 * payload.
 */
@Immutable
data class CompactListSheetHeader(
    val subtitle: String? = null,
    val leading: CompactLibraryLeading? = null,
    val sourceKind: SourceKind? = null,
    val syncedLine: String? = null,
    val canSync: Boolean = false,
    val syncPlatformName: String? = null,
    val openLabel: String? = null,
)
