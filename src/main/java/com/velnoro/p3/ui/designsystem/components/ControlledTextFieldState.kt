/*
 * Holds saveable text-field history and reconciles it, on each composition, with text owned by the
 * caller.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

@Composable
internal fun rememberControlledTextFieldState(text: String): TextFieldHistory {
    return rememberSaveable(saver = TextFieldHistory.Saver) {
        // The cursor starts at the end of the text; later text arguments never rebuild this saved
        // state.
        TextFieldHistory(
            TextFieldValue(
                text = text,
                selection = TextRange(text.length),
            ),
        )
    }
}

@Composable
internal fun TextFieldHistory.syncWith(text: String): TextFieldValue {
    // SideEffect runs after the composition commits, so the value below is computed first.
    SideEffect { undoTo(text) }

    return textFieldValueFor(text)
}
