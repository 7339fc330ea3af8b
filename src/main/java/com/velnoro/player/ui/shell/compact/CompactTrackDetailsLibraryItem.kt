package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Library item in the track details. [secondaryText] is optional extra detail for the item;
 * [canCopyLink] gates copy visibility.
 */
@Immutable
data class CompactTrackDetailsLibraryItem(
    val id: String,
    val label: String,
    val source: SourceKind?,
    val secondaryText: String?,

    /** True when this item has a copyable link. */
    val canCopyLink: Boolean,
)
