package com.velnoro.app.ui.shell.syncresolve

import kotlinx.coroutines.Deferred

/** Resolve state for one combine suggestion, with its pending result. */
internal class ResolveState(
    val request: CombineSuggestionModel,
    val count: Int,
    val paths: List<String>,
    val confirmed: Boolean,
    val result: Deferred<Boolean>,
)
