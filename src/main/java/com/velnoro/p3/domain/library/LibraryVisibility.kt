package com.velnoro.p3.domain.library

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.core.TrackVisibility
import com.velnoro.p3.domain.core.TrackVisibilityScope

/** Whether a track's row shows as in the library, and why not. */
object LibraryVisibility {
    data class Result(val visible: Boolean, val tooltip: String?)

    /**
     * A row is in the library when the copy it shows ([link], else any copy of [track]) is one the
     * [visibilityScope] keeps; [showHidden] shows the others too, marked. [displayTrack] names the
     * track in the tooltip.
     */
    fun evaluate(
        track: Track2,
        visibilityScope: TrackVisibilityScope,
        link: TrackLink?,
        showHidden: Boolean,
        displayTrack: Track2,
    ): Result {
        val kept = TrackVisibility.visibleDetails(track, visibilityScope)
        val inLibrary = if (link != null) link in kept else kept.isNotEmpty() || track.links.isEmpty()
        return when {
            inLibrary -> Result(visible = true, tooltip = null)
            showHidden -> Result(visible = false, tooltip = "\"${displayTrack.info.title}\" is hidden in the Library")
            else -> Result(visible = false, tooltip = null)
        }
    }
}
