/*
 * Decides whether a saved scroll anchor may be restored now, and checks whether the viewport sits
 * in the leading half of the captured list. The checks in decide run in order, so the first one
 * that fails determines the decision.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import androidx.paging.LoadState

internal object PlaylistScrollRestoreGate {
    fun decide(input: PlaylistScrollRestoreGateInput): PlaylistScrollRestoreGateDecision {
        val anchor = input.anchor ?: return PlaylistScrollRestoreGateDecision.NoAnchor
        if (input.refreshState is LoadState.Loading) return PlaylistScrollRestoreGateDecision.RefreshLoading
        // Restore waits until the observed refresh-loading version equals the version stored in
        // the anchor, and a null version never matches.
        if (input.lastObservedRefreshLoadingVersion != anchor.reorderVersion) return PlaylistScrollRestoreGateDecision.AwaitingGeneration
        if (input.isDragging) return PlaylistScrollRestoreGateDecision.Dragging
        if (input.isScrollInProgress) return PlaylistScrollRestoreGateDecision.ScrollInProgress
        return PlaylistScrollRestoreGateDecision.Proceed
    }

    fun isNearEdge(
        anchor: PlaylistScrollAnchor,
        currentFirstVisibleIndex: Int,
        currentLastVisibleIndex: Int,
    ): Boolean {
        fun isInLeadingHalf(index: Int, itemCount: Int): Boolean {
            if (itemCount <= 0 || index >= itemCount) return false
            // With itemCount 10, index 5 counts as the leading half and 6 does not. An index at or
            // past itemCount, or a count of zero or less, gives false.
            return index <= itemCount / 2
        }

        return isInLeadingHalf(currentFirstVisibleIndex, anchor.capturedItemCount) ||
            isInLeadingHalf(currentLastVisibleIndex, anchor.capturedTotalItemsCount)
    }
}
