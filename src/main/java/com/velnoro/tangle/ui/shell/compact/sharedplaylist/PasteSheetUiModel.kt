/*
 * Pasted text with an optional error for the paste sheet.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.runtime.Immutable

@Immutable
internal data class PasteSheetUiModel(
    val text: String,
    val error: String?,
) {
    /**
     * Whitespace-only text such as "  " yields false.
     */
    val hasText: Boolean
        get() = text.isNotBlank()
}
