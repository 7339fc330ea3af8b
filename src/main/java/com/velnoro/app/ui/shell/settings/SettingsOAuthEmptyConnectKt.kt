package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.AuthState

/**
 * Only Waiting counts as waiting, and every other state reads as not waiting.
 */
fun isWaitingForBrowser(state: AuthState): Boolean =
    state is AuthState.Waiting

/**
 * Waiting for the browser wins over syncing. Both set means the button is disabled with isSyncing
 * false, so only the waiting state shows.
 */
fun createEmptyConnectUi(state: AuthState, syncing: Boolean): SettingsOAuthEmptyConnectUi {
    val waiting = isWaitingForBrowser(state)
    return SettingsOAuthEmptyConnectUi(
        primaryEnabled = !waiting && !syncing,
        waitingForBrowser = waiting,
        isSyncing = syncing && !waiting,
    )
}

fun waitingForLabel(platform: String): String = "Waiting for $platform..."
