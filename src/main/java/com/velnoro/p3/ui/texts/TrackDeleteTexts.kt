package com.velnoro.p3.ui.texts

/**
 * Wording for "delete this track from your library".
 */
object TrackDeleteTexts {
    /**
     * A blank or whitespace-only title falls back to "This track", so the sentence never opens
     * with empty space.
     */
    fun deleteTrackMessage(title: String): String =
        "${title.ifBlank { "This track" }} will be deleted from your library. This cannot be undone."
}
