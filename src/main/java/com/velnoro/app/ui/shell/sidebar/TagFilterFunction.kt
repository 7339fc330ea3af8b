package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys

internal class TagFilterFunction {
    suspend fun filterTagsByMap(
        tags: List<Tag>,
        tagMap: Map<String, Tag?>,
    ): List<Tag> {
        // Empty map returns the same list instance unchanged.
        if (tagMap.isEmpty()) return tags
        // A pending change replaces the tag; a null change removes it.
        return tags.mapNotNull { tag ->
            val key = TagKeys.keyOf(tag)
            // A key missing from the map keeps the tag; a key mapped to null drops it through
            // mapNotNull.
            if (key !in tagMap) tag else tagMap[key]
        }
    }
}
