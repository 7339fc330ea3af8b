package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Filter state for the Resolve Duplicates screen: the group chosen in the filter bar (null when
 * none is chosen) and the pair open in the modal (null when no modal is open).
 */
@Stable
internal class ResolveDuplicatesFilterState {
    /**
     * Null means no chip is selected; writes recompose readers because the value is Compose state.
     */
    var selectedGroup: ResolveDuplicatesConfidenceGroup? by mutableStateOf(null)
    /**
     * Held apart from selectedGroup, so changing the filter does not close an open modal.
     */
    var openPair: ResolveDuplicatesOpenPair? by mutableStateOf(null)
}
