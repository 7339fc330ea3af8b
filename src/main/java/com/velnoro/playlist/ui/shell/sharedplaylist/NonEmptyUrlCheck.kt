package com.velnoro.playlist.ui.shell.sharedplaylist

/**
 * Checks whether a nullable URL string is non-null.
 */
internal class NonEmptyUrlCheck {
    /** True for any non-null URL string, including the empty string. */
    suspend fun isNonEmpty(url: String?): Boolean = url != null
}
