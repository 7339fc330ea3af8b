package com.velnoro.p3.platform.files

import java.util.Locale

/** The kinds of file the program imports: audio files and the playlists that list them. */
object FileTypes {
    private val audioExtensions = setOf(
        "mp3", "flac", "wav", "aif", "aiff", "m4a", "m4p", "mp4", "aac", "ogg", "oga", "opus", "wma", "dsf", "dff",
    )
    private val playlistExtensions = setOf("m3u", "m3u8", "pls")

    /** Whether the file at [path] has an audio or playlist extension, ignoring case. */
    fun isImportablePath(path: String): Boolean {
        val extension = fileNameOf(path).substringAfterLast('.', "").lowercase(Locale.ROOT)
        return extension in audioExtensions || extension in playlistExtensions
    }
}
