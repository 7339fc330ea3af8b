package com.velnoro.p3.ui.shell.onboarding.counter

import com.velnoro.p3.domain.core.ImageItem

/** Imagery source for the cover tiles: a tile shows an [ImageItem] from
 *  [artwork] when one exists at its index, or a generated cover built from
 *  [generatedSeeds] otherwise. */
internal data class CoverPool(
    private val artwork: List<ImageItem>,
    val generatedSeeds: List<Int>,
) {
    /**
     * Positions into generatedSeeds, not the seeds themselves; empty when there are no seeds.
     */
    val seedIndices: List<Int>
        get() = generatedSeeds.indices.toList()

    /** Artwork for tile [index], or null when the pool has none there. */
    fun artworkAt(index: Int): ImageItem? = artwork.getOrNull(index)

    /**
     * Unlike artworkAt, this throws IndexOutOfBoundsException when index is outside
     * generatedSeeds.
     */
    fun seedAt(index: Int): Int = generatedSeeds[index]
}
