package com.velnoro.p3.domain.playback.cache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The Bandcamp audio kept on this device (the files in [folder]), up to a size limit; the least
 * recently used files go first.
 */
class AudioCache(private val folder: File, enabled: Boolean = false, limit: Long = CacheLimitOptions.DEFAULT) {
    private val enabledFlow = MutableStateFlow(enabled)
    private val limitFlow = MutableStateFlow(limit)
    private val sizeFlow = MutableStateFlow(0L)

    val isEnabled: Boolean get() = enabledFlow.value
    val enabledState: StateFlow<Boolean> = enabledFlow.asStateFlow()
    val limitState: StateFlow<Long> = limitFlow.asStateFlow()

    /** The bytes the cached files take. */
    val cacheSize: Flow<Long> = sizeFlow.asStateFlow()

    suspend fun setEnabled(enabled: Boolean) {
        enabledFlow.value = enabled
        if (!enabled) clear()
    }

    suspend fun setLimit(bytes: Long) {
        limitFlow.value = bytes
        purge()
    }

    /** Removes the least recently used files until the rest fit the limit. */
    suspend fun purge() = withContext(Dispatchers.IO) {
        var total = files().sumOf(File::length)
        for (file in files().sortedBy(File::lastModified)) {
            if (total <= limitFlow.value) break
            total -= file.length()
            file.delete()
        }
        sizeFlow.value = files().sumOf(File::length)
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        files().forEach(File::delete)
        sizeFlow.value = 0L
    }

    private fun files(): List<File> = folder.listFiles().orEmpty().filter(File::isFile)
}

/** The size limits offered for the audio cache. */
object CacheLimitOptions {
    private const val GB = 1_000_000_000L
    const val DEFAULT = 2 * GB

    fun presets(): List<Long> = listOf(GB / 2, GB, DEFAULT, 5 * GB, 10 * GB)
}
