package com.velnoro.app.ui.shell.library

import androidx.compose.ui.geometry.Rect

/**
 * Mutable holder for optionally captured bounds; [bounds] is null when nothing is captured.
 */
internal class BoundsState(
    var bounds: Rect? = null,
)
