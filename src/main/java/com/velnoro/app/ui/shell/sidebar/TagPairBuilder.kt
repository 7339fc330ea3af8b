/*
 * Pairs the tag list with the change map unchanged, the shape ChangedTagsCollector receives.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Tag

internal class TagPairBuilder {
    suspend fun combineTagsAndMap(
        tags: List<Tag>,
        tagMap: Map<String, Tag?>,
    ): Pair<List<Tag>, Map<String, Tag?>> =
        tags to tagMap
}
