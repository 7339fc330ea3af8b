package com.velnoro.pipeline.ui.artwork

import com.velnoro.p3.domain.core.ImageItem
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Coalesced, disk-cached artwork loader for decoded UI objects. Owns the on-disk store, the
 * fallback downloader, a memory cache and a concurrency gate; [load] is coalesced so one
 * decode feeds every consumer of the key.
 */
class ImageLoader<T : Any>(
    loader: ArtworkLoader,
    private val store: ArtworkStore,
    private val decoder: suspend (bytes: ByteArray, index: Int) -> T,
    private val scope: CoroutineScope,
    private val context: CoroutineContext,
    permits: Int = 8,
    cacheSize: Int = 1500,
) : ArtworkListener {
    private val downloader = loader.withFallback()

    private val memoryCache = LruCache<T>(cacheSize)

    /** Permit count caps concurrent downloads. */
    private val semaphore = Semaphore(permits)

    private val keyedLock = CoalescingCache<String, T>(scope)

    fun getCached(item: ImageItem, index: Int): T? = memoryCache[ArtworkCacheKey.cacheKey(item, index)]

    /** Load and decode [item], coalescing concurrent loads for the same key. */
    suspend fun load(item: ImageItem, index: Int): T {
        val key = ArtworkCacheKey.cacheKey(item, index)
        // The memory cache is read and written only inside context, so a hit returns before any
        // coalescing or disk work starts.
        withContext(context) { memoryCache[key] }?.let { return it }
        return keyedLock.getOrLoad(key) {
            // The decoded value is written to the memory cache inside the coalesced block, so one
            // load writes it once for all waiting callers.
            fetchAndDecode(item, index).also { bytes ->
                withContext(context) { memoryCache.put(key, bytes) }
            }
        }
    }

    /**
     * From [ArtworkListener]: warm the cache for every item not already loaded, in the
     * background. Already-cached items are skipped here so a warm cache doesn't queue a
     * pointless [load] for each one.
     */
    override fun onArtworksReady(items: List<ImageItem>, index: Int) {
        if (items.isEmpty()) return
        // Prefetch runs in scope rather than the caller's coroutine, so this listener method
        // returns at once.
        scope.launch {
            items.forEach { item ->
                if (withContext(context) { memoryCache.contains(ArtworkCacheKey.cacheKey(item, index)) }) {
                    return@forEach
                }
                // Each item gets its own child coroutine, so one slow or failing item does not
                // hold back the rest.
                launch {
                    // Background prefetch is best-effort: a failure here must NOT abort the
                    // remaining items.
                    try {
                        load(item, index)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Skip this item.
                    }
                }
            }
        }
    }

    /** Fetch artwork bytes via [downloader], decode them via [decoder], and return the result. */
    private suspend fun fetchAndDecode(item: ImageItem, index: Int): T {
        // A null key means the item has no disk entry, so both the disk read and the disk write
        // are skipped.
        val cacheKey = ArtworkCacheKey.cacheKeyOrNull(item)
        if (cacheKey != null) {
            store.fetch(cacheKey)?.let { cached ->
                try {
                    // This return leaves fetchAndDecode directly, so a good disk entry never
                    // reaches the downloader.
                    return decoder(cached, index)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A corrupt cache entry is deleted and the item falls through to a fresh
                    // download.
                    store.delete(cacheKey)
                }
            }
        }

        // The permit covers only the download; decoding and disk writes run outside the gate.
        val bytes =
            semaphore.withPermit {
                downloader.load(item)
            }
        // A decode failure on freshly downloaded bytes is not caught and reaches the caller of
        // load.
        val result = decoder(bytes, index)

        if (cacheKey != null) {
            // Best effort: caching the download is an optimisation, so a failure here must NOT
            // discard the decoded result. Only cancellation is re-thrown.
            try {
                store.store(cacheKey, bytes)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        return result
    }
}
