/*
 * Keeps a remembered TextFieldValue for a search field, seeded from text with the caret at its
 * end, and resyncs it whenever the caller's text changes.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

@Composable
fun rememberSearchFieldState(text: String): androidx.compose.runtime.MutableState<TextFieldValue> {
    val state = remember { mutableStateOf(TextFieldValue(text = text, selection = TextRange(text.length))) }
    LaunchedEffect(text) {
        // Replaces only differing text, so matching text keeps the user's selection; e.g. "ab"
        // becoming "abc" resets the caret to 3.
        if (state.value.text != text) {
            state.value = TextFieldValue(text = text, selection = TextRange(text.length))
        }
    }
    return state
}
