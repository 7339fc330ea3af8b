/*
 * Exposes toggling the preview of a found platform track on the combine view model as a
 * one-argument callback.
 */
package com.velnoro.app

import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel

internal class TogglePreviewRef(private val combine: CombineViewModel) : (FoundPlatformTrack) -> Unit {
    override fun invoke(track: FoundPlatformTrack) {
        combine.togglePreview(track)
    }
}
