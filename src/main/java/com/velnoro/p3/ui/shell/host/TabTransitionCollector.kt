package com.velnoro.p3.ui.shell.host

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.State
import com.velnoro.player.ui.shell.compact.CompactBackSwipeState
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactPage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// While a tab page is dragged, seeks the transition toward the page below it; once the drag
// ends, snaps the transition onto the resulting destination.
internal class TabTransitionCollector(
    private val transition: SeekableTransitionState<CompactDestination?>,
    private val pending: Ref.ObjectRef<CompactPage.TabStack?>,
    private val swipe: CompactBackSwipeState,
    private val destination: State<CompactDestination>,
) : FlowCollector<Pair<CompactPage.TabStack?, Float>> {
    override suspend fun emit(value: Pair<CompactPage.TabStack?, Float>) {
        val tab = value.first
        val fraction = value.second
        if (tab != null) {
            // The fraction seeks the transition toward the page below, and the tab is kept so the
            // drag end knows its origin.
            transition.seekTo(fraction, tab.below)
            pending.element = tab
        } else if (pending.element != null) {
            // The drag ended: snap to the page below the last dragged tab if the swipe dismissed,
            // otherwise to the current destination.
            val target = if (swipe.isDismissed) pending.element?.below else destination.value
            // The pending tab is cleared before snapping, so a later null emission cannot snap a
            // second time.
            pending.element = null
            transition.snapTo(target)
        }
    }
}
