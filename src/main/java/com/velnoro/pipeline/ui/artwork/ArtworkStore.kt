package com.velnoro.pipeline.ui.artwork

/** A byte store keyed by a string. */
interface ArtworkStore {
    /**
     * Null means a miss; the pipeline then loads and may store.
     */
    suspend fun fetch(key: String): ByteArray?
    suspend fun store(key: String, bytes: ByteArray)
    suspend fun delete(key: String)
}
