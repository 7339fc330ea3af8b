package com.velnoro.wobble.ui.shell.blob

/**
 * How much of the blob is drawn at a size (detailForSize): a tiny blob (a row's indicator) is the
 * body and its eyes, filling more of its box with larger eyes; larger ones add the shadow and
 * gloss, and the largest the droplets.
 */
enum class BlobDetail(
    val showsCore: Boolean,
    val showsDroplets: Boolean,
    val showsGloss: Boolean,
    val fillFraction: Float,
    val eyeScale: Float,
) {
    Micro(showsCore = false, showsDroplets = false, showsGloss = false, fillFraction = 0.9f, eyeScale = 1.4f),
    Compact(showsCore = true, showsDroplets = false, showsGloss = true, fillFraction = 0.8f, eyeScale = 1.2f),
    Full(showsCore = true, showsDroplets = true, showsGloss = true, fillFraction = 0.7f, eyeScale = 1f),
}
