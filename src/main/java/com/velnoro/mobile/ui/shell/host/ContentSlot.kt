package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Single-slot Compose-state container for composable content.
 */
internal class ContentSlot {
    /**
     * Held in Compose state so readers of content recompose when a new value is set.
     */
    private var contentState by mutableStateOf<(@Composable () -> Unit)?>(null)
    /**
     * Null means the slot is empty; setting null clears it.
     */
    var content: (@Composable () -> Unit)?
        get() {
            return contentState
        }
        set(value) { contentState = value }
}

/** The slot where the compact shell's navigator shows a player in its page; null outside it. */
internal val LocalNavigatorSlot = staticCompositionLocalOf<ContentSlot?> { null }
