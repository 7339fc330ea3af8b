/*
 * Reports each focus change of a library text input, with its previous focus value, to the shared
 * ToggleCounter taken from a composition local.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged

internal val LocalTextInputFocusState = staticCompositionLocalOf { ToggleCounter() }

fun Modifier.libraryTextInputFocus(): Modifier = composed {
    val focusState = LocalTextInputFocusState.current
    // Remembered per element, so the prior focus value survives recomposition and reaches
    // adjustCount before it is overwritten.
    val isFocused = remember { mutableStateOf(false) }
    this.onFocusChanged { state ->
        focusState.adjustCount(state.isFocused, isFocused.value)
        isFocused.value = state.isFocused
    }
}

fun Boolean.invert(): Boolean = !this
