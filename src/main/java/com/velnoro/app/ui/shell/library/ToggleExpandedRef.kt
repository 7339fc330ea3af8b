/*
 * Adapts the view model's toggleExpanded to a plain function taking the edit key.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel

internal class ToggleExpandedRef(
    private val receiver: TracksScreenViewModel,
) : Function1<String, Unit> {

    override fun invoke(p1: String) =
        receiver.toggleExpanded(editKey = p1)
}
