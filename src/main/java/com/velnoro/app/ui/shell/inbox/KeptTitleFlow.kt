/*
 * Maps nullable suggestion models to their row's id, emitting it only when the row is Kept and not
 * still keeping. Every other case emits null, so each upstream value yields exactly one downstream
 * value.
 */
package com.velnoro.app.ui.shell.inbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KeptTitleFlow(private val flow: Flow<CombineSuggestionModel?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(KeptTitleCollector(collector))
    }

    private class KeptTitleCollector(private val collector: FlowCollector<String?>) :
        FlowCollector<CombineSuggestionModel?> {
        override suspend fun emit(value: CombineSuggestionModel?) {
            val row = value?.row
            collector.emit(
                row?.takeIf { r -> r.status == InboxRowStatus.Kept && !r.keeping }?.id,
            )
        }
    }
}
