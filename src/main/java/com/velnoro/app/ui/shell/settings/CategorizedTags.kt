package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.Tag

/** Tags bucketed into a synced-playlists section and a read-only one. */
internal data class CategorizedTags(
    val syncedPlaylists: List<Tag>,
    val readOnlyPlaylists: List<Tag>,
)
