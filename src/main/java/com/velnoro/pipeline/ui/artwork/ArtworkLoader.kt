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
 * The loader that artwork is fetched through: web addresses through the music servers' cover
 * client (ArtworkSources' [withFallback]), everything else through [this] loader.
 */
internal fun ArtworkLoader.withFallback(): ArtworkLoader = withFallback(this)
