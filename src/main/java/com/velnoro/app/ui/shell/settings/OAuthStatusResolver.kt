package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag

/**
 * Whether a source page has a source set up to show (its Disconnected or Connected page rather than
 * the connect panel): the source itself, its library file, its last sync's stats, or lists it
 * imported of the page's source types are still there.
 */
object OAuthStatusResolver {
    fun resolve(
        tags: List<Tag>,
        source: Source? = null,
        sourceTypes: List<SourceType> = emptyList(),
        stats: Any? = null,
        hasFileLibrary: Boolean = false,
    ): Boolean = source != null || hasFileLibrary || stats != null ||
        tags.any { sourceTypes.isEmpty() || it.source.source.type in sourceTypes }
}
