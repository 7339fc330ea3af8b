package com.velnoro.p3.ui.designsystem.components

import kotlinx.coroutines.Job

/**
 * The scroll value a drag step moved the list to, plus the launched job, which is null when no job
 * was started.
 */
internal data class LazyListDragScrollResult(
    val value: Int,
    val job: Job?,
)
