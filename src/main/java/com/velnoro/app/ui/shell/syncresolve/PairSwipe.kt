package com.velnoro.app.ui.shell.syncresolve

/** Which way a duplicate pair's card was swiped: toward merging it, or toward keeping it separate. */
enum class PairSwipe { Merge, KeepSeparate }
