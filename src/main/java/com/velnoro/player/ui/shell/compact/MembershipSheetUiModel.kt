/*
 * Immutable snapshot of the membership sheet: current filter and search text alongside its rows,
 * loading state and display strings, with emptyText optional.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable
import com.velnoro.player.ui.components.MembershipPopoverFilter

@Immutable
data class MembershipSheetUiModel(
    val filter: MembershipPopoverFilter,
    val searchText: String,
    val rows: List<MembershipSheetRowUiModel>,
    val isLoading: Boolean,
    val createLabel: String,
    val searchPlaceholder: String,
    val emptyText: String?,
)
