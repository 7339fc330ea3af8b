package com.velnoro.pipeline.ui.artwork

import com.velnoro.p3.domain.core.ImageItem

/**
 * Hands back the raw bytes for an [ImageItem].
 */
fun interface ArtworkLoader {
    /**
     * Implementations return bytes for any item they accept; withFallback routes disallowed or
     * non-remote items here.
     */
    suspend fun load(item: ImageItem): ByteArray
}

/**
 * The loader that artwork is fetched through. On the desktop [this] loader takes every item, files
 * from disk and web addresses over HTTP alike, so nothing else stands in front of it.
 */
internal fun ArtworkLoader.withFallback(): ArtworkLoader = this
