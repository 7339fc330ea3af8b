package com.velnoro.p3.ui.keyboard

import androidx.compose.ui.input.key.Key

/**
 * One key event as the bindings match it: the key, whether it went down, and the modifiers held.
 */
data class KeyPress(
    val key: Key,
    val isKeyDown: Boolean,
    val shift: Boolean,
    val ctrl: Boolean,
    val meta: Boolean,
    val alt: Boolean
)
