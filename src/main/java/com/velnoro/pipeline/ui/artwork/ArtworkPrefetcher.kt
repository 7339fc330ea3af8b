package com.velnoro.pipeline.ui.artwork

import com.velnoro.p3.domain.core.ImageItem

/**
 * Forward-biased artwork prefetch planner (direction history + forward/backtrack window
 * + recently-requested dedup). It plans in **display-index space** using
 * [WindowPlanner], so the window is a genuine lookahead regardless of column count.
 * It then hands the de-duplicated candidate items to [ArtworkListener] and owns a
 * bounded "recently requested" set keyed by the artwork cache key.
 */
internal class ArtworkPrefetcher(
    private val listener: ArtworkListener,
    private val targetSize: Int,
    private val windowSize: Int = 30,
    cacheCapacity: Int = 512,
) {

    /**
     * The previous index for direction detection. Seeded `null`, so the first call
     * plans the default forward window.
     */
    private var lastIndex: Int? = null

    /**
     * Keys already handed to the listener, so a scrolling viewport does not re-request
     * the same look-ahead window on every recomposition. Bounded by [cacheCapacity].
     */
    private val recentKeys = LruCache<Unit>(cacheCapacity)

    /** Plan + dedup the window around [index], then hand it to the listener. */
    fun prefetch(
        index: Int,
        visibleLast: Int,
        count: Int,
        imageAt: (Int) -> ImageItem?,
    ) {
        // Direction is compared with the previous call's index, so it must be read before
        // lastIndex is overwritten.
        val direction = WindowPlanner.directionFor(lastIndex, index)
        lastIndex = index
        val ahead = WindowPlanner.planWindow(index, visibleLast, count, windowSize, direction)
        if (ahead.isEmpty()) return
        val newItems = ArrayList<ImageItem>(ahead.size)
        for (i in ahead) {
            // Indices with no item are skipped and leave no key behind.
            val item = imageAt(i) ?: continue
            // The key includes targetSize, so the same item at another size counts as new.
            val key = ArtworkCacheKey.cacheKey(item, targetSize)
            // A key is recorded at hand-off, not on load, so an item is not re-requested until
            // eviction from recentKeys, even if its load fails.
            if (recentKeys.contains(key)) continue
            recentKeys.put(key, Unit)
            newItems.add(item)
        }
        // The listener is not called when everything was already requested, so it never sees an
        // empty list.
        if (newItems.isNotEmpty()) listener.onArtworksReady(newItems, targetSize)
    }
}
