/*
 * Title, body, confirm label and busy flag for a shared-playlist confirmation prompt.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class SharedConfirmUiModel(
    val title: String,
    val body: String,
    val confirmLabel: String,
    val busy: Boolean,
)
