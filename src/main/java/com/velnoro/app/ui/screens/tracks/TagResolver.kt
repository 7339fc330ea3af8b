/*
 * Picks the tag that a track scope points to, or null when the scope has none.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys

internal object TagResolver {
    /**
     * Source scopes look for the tag whose key equals their child key; playlist scopes supply
     * their own tag.
     */
    fun resolveTag(scope: TrackScope, tags: List<Tag>): Tag? = when (scope) {
        is TrackScope.SourceScope -> scope.childKey?.let { key ->
            tags.find { TagKeys.keyOf(it) == key }
        }
        is TrackScope.PlaylistScope -> scope.tag
        is TrackScope.AllSources, is TrackScope.CapturedScope, is TrackScope.HiddenTracks -> null
    }
}
