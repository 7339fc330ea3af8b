package com.velnoro.app.ui.shell.inbox

/**
 * Display fields of one row in the Following list. [refusal] is the row's classified
 * refusal, if any, and [seenBy] the collected seen-by names.
 */
data class FollowingRowModel(
    val id: String,
    val name: String,
    val subtitle: String,
    val formatLabel: String,
    val paused: Boolean,
    val hasProblem: Boolean,
    val pageUrl: String?,
    val refusal: FollowRefusal?,
    val seenBy: String?,
)
