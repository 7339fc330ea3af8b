package com.velnoro.app.ui.screens.sources

/** A download format option, identified by [key]. */
data class BandcampDownloadFormatOption(
    val key: String,
    val label: String,
    /** Quality rank, or null when there is none. */
    val rank: Int?,
)
