/*
 * Holds a blob's placement and size. solveGroundContact fills the caller's offsets buffer from the
 * pose, time and transform, then presses those samples against groundLine in place and reports the
 * contact.
 */
package com.velnoro.wobble.ui.shell.blob

import androidx.compose.ui.geometry.Offset

internal class BlobShape(
    val center: Offset,
    val groundLine: Float,
    val width: Float,
    val height: Float,
    val seed: Offset,
    val paint: BlobTransform,
) {
    val halfWidth: Float get() = width / 2f

    val halfHeight: Float get() = height / 2f

    fun solveGroundContact(
        pose: BlobPose,
        time: Float,
        offsets: Array<Offset>,
    ): BlobGroundContact {
        // The same buffer is filled here and then edited by solveContact, so afterwards it holds
        // the ground-adjusted outline.
        computeBlobOffsets(
            center.packedValue,

            halfWidth,
            halfHeight,
            pose,
            time,
            paint,
            offsets,
        )
        return solveContact(
            offsets = offsets,
            groundLine = groundLine,
            height = height,
        )
    }
}
