package com.velnoro.app.ui.shell.syncresolve

/** Where a change under review is undone: in a source's sync, or in Tangle's own library. */
enum class SyncReviewMode { Sync, Local }
