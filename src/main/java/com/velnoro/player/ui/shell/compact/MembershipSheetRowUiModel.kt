/*
 * Immutable state for one row of the membership sheet; MembershipSheetUiModel carries a list of
 * these rows.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

@Immutable
data class MembershipSheetRowUiModel(
    val key: String,
    val label: String,
    val source: SourceKind,
    val checked: Boolean,
    val indeterminate: Boolean,
    val enabled: Boolean,
    val readOnlyReason: String?,
    val shared: Boolean,
)
