/*
 * Immutable color set for drawing the blob: four body tones plus rim, shadow and eye colors.
 */
package com.velnoro.wobble.ui.shell.blob

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
internal data class BlobPaint(
    val body0: Color,
    val body1: Color,
    val body2: Color,
    val body3: Color,
    val rim: Color,
    val shadow: Color,
    val eye: Color,
)
