/*
 * Wraps a PreviewViewModel so a search match can be opened through a plain function call.
 */
package com.velnoro.p3.ui.shell.search

import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.ui.screens.preview.PreviewViewModel

/** Opens the selected [SearchMatch] on [viewModel]. */
internal class MatchOpenCallback(private val viewModel: PreviewViewModel) {
    /**
     * Called as callback(match), which passes the match straight to playMatch.
     */
    operator fun invoke(match: SearchMatch) {
        viewModel.playMatch(match)
    }
}
