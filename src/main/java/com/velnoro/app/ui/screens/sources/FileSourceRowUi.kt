package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.domain.core.Tag
import com.velnoro.player.ui.components.FileSourceStatus

/**
 * UI-layer view of a file source row.
 */
data class FileSourceRowUi(
    val id: Long,
    val name: String,
    val path: String,
    val tags: List<Tag>,
    val status: FileSourceStatus,
    /** Whether a manual "Sync" action is allowed for this source. */
    val canSync: Boolean = true,
    /** True while a sync for this source is currently running. */
    val isSyncing: Boolean = false,
    /** Presentation type derived from the [Source.File] subtype. */
    val type: FileSourceType = FileSourceType.LocalFolder,
    /** Whether this source may be removed while a sync is running. */
    val removableWhileSyncing: Boolean = false,
    /** Whether live sync is enabled for this source, or null. */
    val liveSync: Boolean? = null,
    /** Whether this source's folder can be opened. */
    val canOpenFolder: Boolean = true,
)
