package com.velnoro.pipeline.ui.artwork

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Artwork bytes kept as one file per key in [directory]. A read marks the file as recently used;
 * once the files together pass [capacityBytes], the least recently used ones are deleted.
 */
class DiskByteCache(
    private val directory: File,
    private val capacityBytes: Long,
) : ArtworkStore {
    override suspend fun fetch(key: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = File(directory, key)
        if (!file.isFile) return@withContext null
        file.setLastModified(System.currentTimeMillis())
        file.readBytes()
    }

    override suspend fun store(key: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
        directory.mkdirs()
        File(directory, key).writeBytes(bytes)
        trim()
    }

    override suspend fun delete(key: String) {
        withContext(Dispatchers.IO) { File(directory, key).delete() }
    }

    private fun trim() {
        val files = directory.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= capacityBytes) break
            total -= file.length()
            file.delete()
        }
    }
}
