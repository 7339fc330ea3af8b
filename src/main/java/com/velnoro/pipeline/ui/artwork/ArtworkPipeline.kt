package com.velnoro.pipeline.ui.artwork

import com.velnoro.p3.domain.core.ImageItem
import java.util.concurrent.CancellationException

/**
 * Cache-first acquisition of [item].
 *
 * An item without a cache key is loaded straight through [withFallback].
 * Otherwise bytes already in [store] under [item]'s [ArtworkCacheKey] are
 * returned as-is; else they are loaded via [withFallback] and, only if
 * [validate] accepts them, written back to [store]. A failed cache write
 * still returns the loaded bytes; cancellation is rethrown.
 */
suspend fun fetchValidated(
    item: ImageItem,
    store: ArtworkStore,
    loader: ArtworkLoader,
    validate: (ByteArray) -> Boolean,
): ByteArray? {
    val hop = loader.withFallback()
    // File items have no cache key, so they bypass the store entirely.
    val key = ArtworkCacheKey.cacheKeyOrNull(item) ?: return hop.load(item)
    store.fetch(key)?.let { return it }

    // Load failures propagate; nothing is cached for them.
    val bytes = hop.load(item)
    // Rejected bytes are still returned, just never cached.
    if (validate(bytes)) {
        try {
            store.store(key, bytes)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being swallowed by the catch below.
            throw e
        } catch (e: Exception) {
            // cache write failed — still return the loaded artwork
        }
    }
    return bytes
}
