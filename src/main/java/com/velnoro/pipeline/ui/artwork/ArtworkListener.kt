package com.velnoro.pipeline.ui.artwork

import com.velnoro.p3.domain.core.ImageItem

/**
 * Receives the look-ahead items planned by [ArtworkPrefetcher], together with the
 * target size to load them at.
 */
interface ArtworkListener {
    /**
     * Called only with a non-empty list from ArtworkPrefetcher.
     */
    fun onArtworksReady(items: List<ImageItem>, targetSize: Int)
}
