package com.velnoro.pipeline.ui.artwork

import com.velnoro.p3.domain.core.ImageItem

/**
 * Hands back the raw bytes for an [ImageItem].
 */
interface ArtworkLoader {
    /**
     * Implementations return bytes for any item they accept; withFallback routes disallowed or
     * non-remote items here.
     */
    suspend fun load(item: ImageItem): ByteArray
}
