/*
 * Holds per-group flows for the enabled flag, match progress and job flags, plus stop, resume and
 * review callbacks that take a group id.
 */
package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch

import kotlinx.coroutines.flow.StateFlow

class InspectorTrackMatchingState(
    val enabled: StateFlow<Boolean>,
    val groupProgress: StateFlow<Map<Long, CombineMatch>>,
    val jobs: StateFlow<Map<Long, Boolean>>,
    val onStop: (groupId: Long) -> Unit,
    val onResume: (groupId: Long) -> Unit,
    val onReview: (groupId: Long) -> Unit,
)
