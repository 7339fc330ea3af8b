/*
 * Passes the enabled flag, fixed when the job is built, to the deck's applyEnabled.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.rekordbox.Deck
import kotlinx.coroutines.CoroutineScope

private class SetDeckEnabledJob(private val deck: Deck, private val enabled: Boolean) {
    suspend fun runSuspend(scope: CoroutineScope) {
        deck.applyEnabled(enabled)
    }
}
