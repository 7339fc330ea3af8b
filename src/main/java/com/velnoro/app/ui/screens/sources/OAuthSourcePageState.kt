/*
 * Maps connection inputs to the OAuth source page state, checking connected first, then a saved
 * account, otherwise empty.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.tangle.platform.AuthState
import com.velnoro.tangle.platform.Connected
import com.velnoro.p3.platform.sync.SyncState

internal fun pageStateOf(
    authState: AuthState,
    syncState: SyncState?,
    hasSavedAccount: Boolean,
): SettingsOAuthSourcePageState = when {
    // Auth being Connected is not enough: a sync paused in its disconnected state falls through to
    // Disconnected or Empty, and a null sync state never blocks Connected.
    authState is Connected && syncState !is SyncState.PausedState.DisconnectedState -> SettingsOAuthSourcePageState.Connected
    hasSavedAccount -> SettingsOAuthSourcePageState.Disconnected
    else -> SettingsOAuthSourcePageState.Empty
}

internal fun pageStateFromFlags(
    connected: Boolean,
    hasSavedAccount: Boolean,
): SettingsOAuthSourcePageState = when {
    connected -> SettingsOAuthSourcePageState.Connected
    hasSavedAccount -> SettingsOAuthSourcePageState.Disconnected
    else -> SettingsOAuthSourcePageState.Empty
}
