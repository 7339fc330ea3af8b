package com.velnoro.app.ui.shell.syncresolve

/** Two tracks matched as possible duplicates, with the match confidence in percent. */
internal data class ResolveDuplicatesPair(
    val first: ResolveDuplicatesPairTrack,
    val second: ResolveDuplicatesPairTrack,
    val confidencePercent: Int,
)
