package com.velnoro.p3.domain.library

/** What can be done to a track's place in the library. */
enum class TrackLibraryAction {
    HideInLibrary,
    HideAllInLibrary,
    HideEverywhere,
    ShowInLibrary,
    RemoveFromLibrary,
    ;

    companion object {
        // Other spellings that callers use for the same entries.
        val Hide get() = HideInLibrary
        val HIDE get() = HideInLibrary
        val HIDE_ALL get() = HideAllInLibrary
        val Exclude get() = HideEverywhere
        val Unhide get() = ShowInLibrary
    }
}

/** One action as a menu offers it, for the tracks it applies to. */
data class TrackLibraryActionOption(
    val action: TrackLibraryAction,
    val label: String,
    val trackIds: Set<Long> = emptySet(),
)

object LibraryActionPlanner {
    /** The one action for several tracks at once: hide them all in the library. */
    fun plan(trackIds: Set<Long>): TrackLibraryActionOption = TrackLibraryActionOption(
        action = TrackLibraryAction.HideAllInLibrary,
        label = if (trackIds.size == 1) "Hide in Library" else "Hide ${trackIds.size} tracks in Library",
        trackIds = trackIds,
    )
}
