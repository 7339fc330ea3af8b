/*
 * Header state pairing a strip model and member-count label with optional action rows.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class SharedListHeaderUiModel(
    val strip: SharedListStripUiModel,
    val memberCountLabel: String,
    val actions: SharedListActionsUiModel?,
)
