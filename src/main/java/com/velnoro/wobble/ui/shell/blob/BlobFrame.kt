/*
 * Bundles the per-frame blob state: body and droplet poses, the active move and tier, beat, timing
 * and visibility values.
 */
package com.velnoro.wobble.ui.shell.blob

internal data class BlobFrame(
    val pose: BlobPose,
    val dropletPose: BlobPose,
    val move: BlobDanceMove,
    val tier: BlobDanceTier,
    val beat: Float,
    val seconds: Float,
    val blink: Float,
    val showDroplets: Boolean,
    val presence: Float,
    val entryScale: Float,
)
