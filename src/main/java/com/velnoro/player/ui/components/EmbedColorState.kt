/*
 * Holds an optional CSS color string as Compose state, so readers recompose.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EmbedColorState {
    var cssColor by mutableStateOf<String?>(null)
}
