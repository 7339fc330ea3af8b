package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * One track row in the combine-review table. [includedListIds] holds the ids of the lists
 * this track appears on.
 */
data class CombineListTrack(
    val title: String,
    val artist: String,
    val includedListIds: Set<String>,
    val artwork: ImageItem? = null,
    val availableSources: Set<SourceKind> = emptySet(),
    val trackId: Long? = null
)
