package com.velnoro.p3.domain.tags

import com.velnoro.p3.data.library.OffsetPagingSource
import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.sort.SortDirection
import kotlinx.coroutines.flow.MutableStateFlow

/** The lists the tags screen pages through: those of the tracks a filter finds, sorted by name or type. */
class TagFilterRepository(private val tags: TagRepository) {
    /** An empty filter takes every list, also those without tracks. */
    fun search(query: FilterQuery): Loadable<Tag> {
        val total = MutableStateFlow<Long?>(null)
        var found: List<Tag>? = null
        return OffsetPagingSource.loadable(total) { offset, limit ->
            val all = found ?: run {
                val filter = query.filter.takeUnless { it is AndFilter && it.children.isEmpty() }
                tags.getAllTags(filter).fold({ return@loadable Result.failure(it) }, { sorted(it, query) })
                    .also { found = it; total.value = it.size.toLong() }
            }
            Result.success(all.drop(offset).take(limit))
        }
    }

    private fun sorted(list: List<Tag>, query: FilterQuery): List<Tag> {
        val key = query.sortKey?.lowercase()
        val comparator: Comparator<Tag> = when (key) {
            "type", "tagtype" -> compareBy<Tag> { it.type.name }.thenBy { it.name.lowercase() }
            "source", "sourcetype" -> compareBy<Tag> { it.source.source.type.displayName }.thenBy { it.name.lowercase() }
            else -> compareBy { it.name.lowercase() }
        }
        return if (query.direction == SortDirection.DESCENDING) list.sortedWith(comparator.reversed()) else list.sortedWith(comparator)
    }
}
