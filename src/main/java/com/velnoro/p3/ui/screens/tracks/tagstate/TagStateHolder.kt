/*
 * Exposes tags grouped by source, mapped from the given tags flow and kept eagerly in the scope,
 * so it is an empty map until the first list has been grouped. tagsByName comes directly from the
 * TagSuggestionCache rather than from the tags flow.
 */
package com.velnoro.p3.ui.screens.tracks.tagstate

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.app.ui.screens.tracks.playlist.groupBySource
import com.velnoro.p3.ui.tags.TagSuggestionCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class TagStateHolder(
    /**
     * All available tags.
     */
    val tags: StateFlow<List<Tag>>,
    private val tagRepository: TagSuggestionCache,
    scope: CoroutineScope,
) {
    /**
     * Tags keyed by [Source].
     */
    val tagsBySource: StateFlow<Map<Source, List<Tag>>> = tags
        .map { it.groupBySource() }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * Tag map exposed by the [TagSuggestionCache].
     */
    val tagsByName = tagRepository.tags
}
