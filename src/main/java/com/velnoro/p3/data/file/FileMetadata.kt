package com.velnoro.p3.data.file

/** What a source's last import found: its tracks, how many matched, its files and its lists. */
data class FileMetadata(
    val trackCount: Int = 0,
    val matchedTrackCount: Int = 0,
    val fileCount: Int = 0,
    val playlistCount: Int = 0,
    val tagCount: Int = 0,
) {
    fun trackCount(): Int = trackCount
    fun playlistCount(): Int = playlistCount
    fun tagCount(): Int = tagCount
}

/** The files an import looked at: all of them, the ones it skipped, and the audio files among them. */
data class FileSelection(
    val totalCount: Int = 0,
    val skippedCount: Int = 0,
    val fileCount: Int = 0,
)

/** A file sync that finished, with what it found. */
data class FileSyncSuccess(val metadata: FileMetadata)

/** A file sync that failed, and why. */
data class FileSyncFailure(val message: String, val cause: Throwable? = null)

/** A sync's file on this machine. */
data class LocalFileSource(val path: String)

/** A sync's file at a web address. */
data class RemoteFileSource(val url: String)
