package com.velnoro.app.ui.shell.compact.library

import androidx.compose.ui.graphics.Color

/** How the phone shell shows a list's tracks: as a list or as the map. The order is the view switch's segments. */
enum class CompactTrackView {
    List,
    Graph,
}

/** The compact library's view switch colours, from [LibraryColors]. */
object CompactLibraryPalette {
    val switchContainer: Color = LibraryColors.cardBackground
    val outline: Color = LibraryColors.borderSubtle
    val switchIndicator: Color = LibraryColors.fillSelected
    val switchSelectedContent: Color = LibraryColors.textPrimary
    val contentMuted: Color = LibraryColors.textSecondary
}
