/*
 * Immutable join-sheet state: nullable detail lines and notice, plus loading, join-enabled and
 * joining flags.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

/**
 * Marked immutable for Compose, so every field must stay read-only after construction.
 */
@Immutable
internal data class JoinSheetUiModel(
    val loading: Boolean,
    val name: String?,
    val sharedByLine: String?,
    val ownerInitials: String?,
    val countsLine: String?,
    val permissionsNote: String?,
    val notice: SharedNoticeUiModel?,
    val joinLabel: String,
    val joinEnabled: Boolean,
    val joining: Boolean,
)
