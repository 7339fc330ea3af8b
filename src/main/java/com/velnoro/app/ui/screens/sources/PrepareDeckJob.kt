/*
 * Calls prepare on its deck without any check on status or force.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.rekordbox.Deck
import kotlinx.coroutines.CoroutineScope

private class PrepareDeckJob(private val deck: Deck) {
    suspend fun runSuspend(scope: CoroutineScope) {
        deck.prepare()
    }
}
