package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.ImageItem

/** One track of a duplicate pair, as the Resolve Duplicates screen shows it. */
internal data class ResolveDuplicatesPairTrack(
    val title: String,
    val artist: String,
    val artwork: ImageItem?,
)
