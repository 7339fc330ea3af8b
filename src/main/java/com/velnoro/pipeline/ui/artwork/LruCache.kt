package com.velnoro.pipeline.ui.artwork

/**
 * A tiny least-recently-used cache with a fixed [maxEntries] ceiling.
 *
 * Backed by an insertion-ordered [LinkedHashMap]; [get] and [put] both
 * promote an entry to most-recently-used by re-inserting it. Once the map
 * grows past [maxEntries], the least-recently-used entry is evicted.
 *
 * Not synchronized.
 */
class LruCache<V : Any>(private val maxEntries: Int) {
    private val map = LinkedHashMap<String, V>()

    init {
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    /** Returns the cached value for [key], or null. A hit becomes most-recent. */
    operator fun get(key: String): V? {
        // Removing then re-inserting moves the key to the tail, the most-recent end.
        val value = map.remove(key) ?: return null
        map[key] = value
        return value
    }

    /**
     * True if [key] is currently cached. Does not promote recency.
     */
    fun contains(key: String): Boolean = key in map

    /** Caches [value] under [key], evicting the oldest entry if over capacity. */
    fun put(key: String, value: V) {
        // Removing first ensures an overwrite also moves the key to the tail.
        map.remove(key)
        map[key] = value
        // One insert can exceed capacity by at most one, so this loop drops a single head entry.
        while (map.size > maxEntries) {
            val oldest = map.keys.first()
            map.remove(oldest)
        }
    }
}
