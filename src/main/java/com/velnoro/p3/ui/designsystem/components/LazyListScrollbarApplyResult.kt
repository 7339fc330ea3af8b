package com.velnoro.p3.ui.designsystem.components

import kotlinx.coroutines.Job

/**
 * Pixels actually scrolled plus the launched job, which is null when no job was started.
 */
private data class LazyListScrollbarApplyResult(
    val appliedScrollPx: Int,
    val job: Job?,
)
