/*
 * A labelled list of member rows for the share sheet.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class ShareSheetPeopleUiModel(
    val label: String,
    val members: List<ShareSheetMemberUiModel>,
)
