package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.domain.core.Source

/**
 * Everything the details sheet renders: the row model, the [InboxEntry], the tracks, the
 * optional compare field rows and the library sources.
 */
data class InboxDetailsModel(
    val row: InboxRowModel,
    val entry: InboxEntry,
    val keepLabel: String?,
    val tracks: List<InboxDetailsTrack>,
    val compare: InboxCompareModel?,
    val compareRef: String?,
    val librarySources: List<Source>,
)
