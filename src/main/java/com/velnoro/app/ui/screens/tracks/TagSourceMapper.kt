/*
 * Pairs a possibly null tag with the per-source tag map, unchanged, as one value.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag

class TagSourceMapper {
    suspend fun create(tag: Tag?, sources: Map<Source, List<Tag>>): Pair<Tag?, Map<Source, List<Tag>>> =
        Pair(tag, sources)
}
