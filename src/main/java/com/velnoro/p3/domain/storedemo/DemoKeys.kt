package com.velnoro.p3.domain.storedemo

/**
 * The store demo's keys for what was bought (a release, a track) and its label shop's offer for a
 * release: the track count and prices follow from the release name alone, so the same release
 * always costs the same.
 */
object DemoKeys {
    class ReleaseInfo(val trackCount: Int, val releasePrice: Int, val trackPrice: Int)

    fun releaseKey(releaseName: String): String = "release:$releaseName"

    fun trackKey(trackKey: String): String = "track:$trackKey"

    fun releaseInfo(releaseName: String): ReleaseInfo {
        val hash = releaseName.hashCode().mod(Int.MAX_VALUE)
        val trackCount = 4 + hash % 9
        val trackPrice = 99 + (hash / 9 % 3) * 50
        // A release costs about four fifths of its tracks bought one by one, ending in 99 cents.
        return ReleaseInfo(trackCount, (trackCount * trackPrice * 4 / 5) / 100 * 100 + 99, trackPrice)
    }
}
