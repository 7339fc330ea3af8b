/*
 * Emits one fixed tag into the given collector, once per runEmit call.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.FlowCollector

/** Emits the tag itself. */
private class TagEmitLambda(
    private val tag: Tag,
) {
    suspend fun runEmit(collector: FlowCollector<Tag>) {
        collector.emit(tag)
    }
}
