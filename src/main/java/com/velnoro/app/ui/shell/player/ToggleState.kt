/*
 * Holds one Compose-observable visibility flag that starts false, so writes recompose the
 * composables that read it.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ToggleState {
    var visible by mutableStateOf(false)
}
