package com.velnoro.app.ui.shell.syncresolve

/**
 * A pair of titles, A and B.
 */
data class MergeAllAbovePair(val titleA: String, val titleB: String)
