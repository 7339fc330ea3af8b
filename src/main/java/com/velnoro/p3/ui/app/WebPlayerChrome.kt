package com.velnoro.p3.ui.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import com.velnoro.p3.domain.core.Track2

/**
 * The derived visual surface of the web player: the panel [DpSize], background [Color],
 * whether the top bar draws its trailing actions, and the current [Track2].
 */
internal data class WebPlayerChrome(
    val size: DpSize,
    val background: Color,
    val hasTopBarActions: Boolean,
    val track: Track2
)
