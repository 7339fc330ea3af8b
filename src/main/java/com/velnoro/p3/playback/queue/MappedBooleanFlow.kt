/*
 * Maps each string to true only when it is exactly "true". Null, "false", "TRUE" and any other
 * text all become false.
 */
package com.velnoro.p3.playback.queue

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedBooleanFlow(private val source: Flow<String?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { value -> collector.emit(value?.toBooleanStrictOrNull() == true) }
    }
}
