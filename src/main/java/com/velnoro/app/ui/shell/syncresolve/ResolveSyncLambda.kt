package com.velnoro.app.ui.shell.syncresolve

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Marks the state as analysing, waits until [runningFlag] turns false and then runs [scan];
 * the analysing flag is cleared once the scan ends, also on failure.
 */
internal suspend fun CombineSuggestionsController.resolveSyncLambda() {
    state.update { it.copy(analysing = true) }
    // Suspends until runningFlag emits false; analysing stays true meanwhile and is not cleared if
    // cancelled here.
    runningFlag.first { !it }
    try {
        scan()
    } finally {
        state.update { it.copy(analysing = false) }
    }
}
