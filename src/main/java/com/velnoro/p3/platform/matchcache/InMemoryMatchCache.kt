package com.velnoro.p3.platform.matchcache

import java.util.concurrent.ConcurrentHashMap

/**
 * The match cache of this run, held in memory. When the network changes it is dropped
 * ([invalidate]), so matches are searched for again over the new network.
 */
class InMemoryMatchCache : MatchCache {
    private val entries = ConcurrentHashMap<String, String>()

    override fun get(key: String): String? = entries[key]

    override fun put(key: String, value: String) {
        entries[key] = value
    }

    fun invalidate() {
        entries.clear()
    }
}
