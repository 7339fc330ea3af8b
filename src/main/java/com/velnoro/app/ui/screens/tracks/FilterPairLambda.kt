package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode

/**
 * Changes to the context filter or search phase alone yield a pair equal to the last one.
 */
private object FilterPairLambda : suspend (FilterNode, String, String, SearchPhaseState) -> Pair<FilterNode, String> {
    // Only the filter node and the text are kept; the other inputs just trigger a new pair.
    override suspend operator fun invoke(
        created: FilterNode,
        text: String,
        _contextFilter: String,
        state: SearchPhaseState,
    ): Pair<FilterNode, String> =
        created to text
}
