/*
 * Turns the combine view model's pick completion into a callback that takes the chosen found
 * platform track.
 */
package com.velnoro.app

import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel

internal class CompletePickRef(private val combine: CombineViewModel) : (FoundPlatformTrack) -> Unit {
    /**
     * Each call passes the track straight to completePick.
     */
    override fun invoke(track: FoundPlatformTrack) {
        combine.completePick(track)
    }
}
