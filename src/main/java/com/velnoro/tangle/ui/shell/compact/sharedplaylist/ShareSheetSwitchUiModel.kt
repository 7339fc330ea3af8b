/*
 * Title, description, checked state and enabled flag for one share-sheet toggle.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class ShareSheetSwitchUiModel(
    val title: String,
    val description: String,
    val checked: Boolean,
    val enabled: Boolean,
)
