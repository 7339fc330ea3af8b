/*
 * Writes each emitted tag list into the StateFlow, replacing the previous list.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class TagListCollector(private val sink: MutableStateFlow<List<Tag>>) : FlowCollector<List<Tag>> {
    override suspend fun emit(value: List<Tag>) {
        // StateFlow ignores a value equal to the current one, so an unchanged list does not notify
        // subscribers.
        sink.value = value
    }
}
