/*
 * Bundles one track's display fields into an immutable value; cover may be null and sourceTypes
 * holds no duplicates.
 */
package com.velnoro.p3.ui.menus

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag

data class MergeTrackUi(
    val id: String,
    val title: String,
    val artist: String,
    val sourceTags: List<Tag>,
    val cover: ImageItem?,
    val sourceTypes: Set<SourceType>,
)
