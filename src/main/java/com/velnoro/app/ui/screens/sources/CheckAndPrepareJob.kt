/*
 * Prepares the deck only when it exists, its status is enabled and force is false.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.rekordbox.Deck
import com.velnoro.p3.platform.rekordbox.DeckStatus
import kotlinx.coroutines.CoroutineScope

private class CheckAndPrepareJob(
    private val deck: Deck?,
    private val status: DeckStatus?,
    private val force: Boolean,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // A null status counts as not enabled.
        if (deck != null && status?.isEnabled == true && !force) deck.prepare()
    }
}
