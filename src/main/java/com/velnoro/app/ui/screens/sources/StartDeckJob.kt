/*
 * Suspending job that calls start on the deck it was constructed with.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.rekordbox.Deck
import kotlinx.coroutines.CoroutineScope

private class StartDeckJob(private val deck: Deck) {
    suspend fun runSuspend(scope: CoroutineScope) {
        deck.start()
    }
}
