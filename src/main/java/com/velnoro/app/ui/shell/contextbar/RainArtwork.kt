/*
 * Pairs a Compose painter with its aspect ratio as one immutable value.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.graphics.painter.Painter

internal data class RainArtwork(
    val painter: Painter,
    val aspectRatio: Float,
)
