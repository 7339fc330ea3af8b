package com.velnoro.app.ui.shell.syncresolve

import kotlinx.coroutines.Deferred

/** Resolve state for one combine suggestion, with its pending result. */
internal class ResolveState(
    val suggestion: CombineSuggestionModel,
    val originalIndex: Int,
    val ids: List<String>,
    val covered: Boolean,
    val request: Deferred<Boolean>,
)
