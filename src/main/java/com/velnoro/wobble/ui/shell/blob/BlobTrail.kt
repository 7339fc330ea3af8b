/*
 * Reusable trail buffers: a sample array sized by getSampleCount() and one Path.
 */
package com.velnoro.wobble.ui.shell.blob

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

internal class BlobTrail {
    val offsets = Array(getSampleCount()) { Offset.Zero }
    val path = Path()
}
