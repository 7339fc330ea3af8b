package com.velnoro.p3.ui.screens.tagsearch

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared selection for the tag list.
 *
 * Selection is stored as a set of [TagSource]s and re-resolved against
 * fresh results whenever they change.
 */
class TagSourceSelector {
    private val mutableSelection = MutableStateFlow<Set<TagSource>>(emptySet())
    val selectedSources: StateFlow<Set<TagSource>> = mutableSelection.asStateFlow()

    private val mutableCount = MutableStateFlow<Int?>(null)
    val count: StateFlow<Int?> = mutableCount.asStateFlow()

    /**
     * Maps each selected source onto [newResults]; a pending-creation source is
     * replaced by the active tag of the same name from the same origin, and
     * sources that can no longer be found are dropped.
     */
    fun resolveSelection(
        oldResults: List<Tag>,
        newResults: List<Tag>,
    ) {
        val current = mutableSelection.value
        // With nothing selected there is nothing to resolve, and the selection stays untouched.
        if (current.isEmpty()) return
        // Sources with no match are dropped. toSet merges sources that resolve to the same new
        // source.
        val fromNew = current.mapNotNull { source ->
            val direct = newResults.firstOrNull { it.source == source || matches(it, source) }
            // A source is kept as-is when a new tag has an equal source or the same key.
            direct?.source ?: run {
                // A pending source can only be followed by name. The name is taken from oldResults
                // and must match an Active tag with the same origin.
                if (source is TagSource.PendingCreation) {
                    val oldTag = oldResults.firstOrNull { it.source == source }
                    val oldName = oldTag?.name
                    if (oldName != null) {
                        newResults.firstOrNull {
                            it.source is TagSource.Active && it.source.source == source.source && it.name == oldName
                        }?.source
                    } else null
                } else null
            }
        }.toSet()
        // Only a changed set is written back.
        if (fromNew != current) mutableSelection.value = fromNew
    }

    companion object {
        const val STABILITY_BITS: Int = 0
    }
}
