package com.velnoro.pipeline.ui.artwork

import com.velnoro.p3.domain.core.ImageItem

/**
 * Cache key for an [ImageItem], optionally suffixed with a target size so
 * differently-sized renditions of the same source don't collide.
 */
object ArtworkCacheKey {
    /** Cache key for [item], or null for a [ImageItem.FileImageItem]. */
    fun cacheKeyOrNull(item: ImageItem): String? = when (item) {
        is ImageItem.FileImageItem -> null
        is ImageItem.RemoteUrlItem -> hashKey(item.url)
    }

    /**
     * Key for [item], with an optional [sizePx] suffix.
     * File artwork keys on its path; remote artwork keys on its URL.
     */
    fun cacheKey(item: ImageItem, sizePx: Int = 0): String {
        // Prefixes keep a file path and a URL with identical text from sharing a key.
        val base = when (item) {
            is ImageItem.FileImageItem -> "file:${item.path}"
            is ImageItem.RemoteUrlItem -> "url:${item.url}"
        }
        // Zero or negative sizePx yields the bare key, so "url:x" and "url:x@0px" never both
        // appear.
        return if (sizePx > 0) "$base@${sizePx}px" else base
    }

    /**
     * Fixed-length hex key for a remote URL: an FNV-1a 64-bit hash over the
     * UTF-8 bytes plus `String.hashCode()` as a second discriminator,
     * zero-padded to 24 hex chars.
     */
    fun hashKey(url: String): String {
        // Masking each byte with 0xFF stops negative bytes from sign-extending into the hash.
        val hash = fnv1a64(url.encodeToByteArray())
        // Going through toUInt keeps negative hash codes as 8 positive hex digits instead of a
        // minus sign.
        val codeHex = url.hashCode().toUInt().toString(16).padStart(8, '0')
        // 16 FNV hex chars plus 8 hashCode hex chars always gives exactly 24 characters.
        return hash.toULong().toString(16).padStart(16, '0') + codeHex
    }

    /** FNV-1a 64-bit hash of [bytes]. */
    private fun fnv1a64(bytes: ByteArray): Long {
        var hash = -3750763034362895579L // 0xCBF29CE484222325 as a signed Long
        for (byte in bytes) {
            hash = hash xor (byte.toLong() and 0xFF)
            // Multiplication wraps on overflow, which matches FNV's modulo-2^64 arithmetic.
            hash *= 1099511628211L // 0x100000001B3
        }
        return hash
    }
}
