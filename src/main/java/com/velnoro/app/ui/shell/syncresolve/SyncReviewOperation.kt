package com.velnoro.app.ui.shell.syncresolve

/** What a review row's change did, as its badge names it. */
enum class SyncReviewOperation { Added, Removed, Renamed, Modified, Moved }
