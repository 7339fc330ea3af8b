package com.velnoro.p3.ui.shell.about

import com.velnoro.p3.domain.core.ImageItem

/**
 * The defaults describe a hidden screen with no artwork that is not loading, using the library
 * mode.
 */
data class AboutState(
    val isVisible: Boolean = false,
    val isArtworkLoading: Boolean = false,
    val artwork: List<ImageItem> = emptyList(),
    val artworkMode: AboutArtworkMode = AboutArtworkMode.Library
)

/** What the About screen's artwork shows: the library's covers or the gallery. */
enum class AboutArtworkMode { Library, Gallery }
