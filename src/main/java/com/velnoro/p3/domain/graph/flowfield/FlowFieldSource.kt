package com.velnoro.p3.domain.graph.flowfield

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import kotlinx.coroutines.flow.Flow

/** The lists the map groups the library's tracks by: every playlist and tag in the library. */
class FlowFieldSource(private val repository: TagRepository) {
    /** The lists, again whenever they change. */
    fun dataFlow(): Flow<List<Tag>> = repository.getRankedTags()
}
