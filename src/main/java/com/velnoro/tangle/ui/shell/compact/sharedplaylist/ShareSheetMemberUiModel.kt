/*
 * One person row in the share sheet: display name, initials and role label.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class ShareSheetMemberUiModel(
    val name: String,
    val initials: String,
    val roleLabel: String,
)
