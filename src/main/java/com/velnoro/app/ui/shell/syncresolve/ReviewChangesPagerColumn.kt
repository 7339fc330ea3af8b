package com.velnoro.app.ui.shell.syncresolve

/** The review pager's pages: Tangle's list and the platform's before the sync, and the list after it. */
enum class ReviewChangesPagerColumn { TangleBeforeSync, PlatformBeforeSync, AfterSync }

/** What a list's row says of its page: changed there before the sync, updated by it, or unchanged here. */
enum class ReviewChangesListBadge { Modified, Updated, NoChangeHere }

fun ReviewChangesListBadge.label(): String =
    when (this) {
        ReviewChangesListBadge.Modified -> "Modified"
        ReviewChangesListBadge.Updated -> "Updated"
        ReviewChangesListBadge.NoChangeHere -> "No change here"
    }
