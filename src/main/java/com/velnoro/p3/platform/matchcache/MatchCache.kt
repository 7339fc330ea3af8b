package com.velnoro.p3.platform.matchcache

/**
 * Where the matches found on the music services are kept, each as its serialized form under its
 * key, so that a track is not searched for again.
 */
interface MatchCache {
    fun get(key: String): String?

    fun put(key: String, value: String)
}
