package com.velnoro.app.ui.shell.settings

import com.velnoro.tangle.platform.AuthState
import com.velnoro.app.ui.screens.sources.SourcesViewModel

/** Connected sources win; otherwise a source with imported data shows as disconnected. */
fun trailingTypeFor(isConnected: Boolean, hasImportedData: Boolean): SettingsItemTrailingType? =
    if (isConnected) {
        // A connected state takes precedence even when imported data also exists.
        SettingsItemTrailingType.ConnectedSource
    } else if (hasImportedData) {
        SettingsItemTrailingType.DisconnectedSource
    } else {
        // Null means no trailing indicator: the source is neither connected nor holding imported
        // data.
        null
    }

/** Basic trailing type without import-state awareness. */
fun trailingTypeFor(isConnected: Boolean): SettingsItemTrailingType? =
    when {
        // This overload never yields DisconnectedSource, since import state is not known here.
        isConnected -> SettingsItemTrailingType.ConnectedSource
        else -> null
    }

/** Trailing type driven by live connection state. */
fun trailingTypeFor(
    hasImportedData: Boolean,
    connectionState: SourcesViewModel.ConnectionState,
): SettingsItemTrailingType? =
    trailingTypeFor(isConnected(connectionState), hasImportedData)

/** Trailing type driven by auth state. */
fun trailingTypeFor(authState: AuthState, hasImportedData: Boolean): SettingsItemTrailingType? =
    trailingTypeFor(isConnected(authState), hasImportedData)

private fun isConnected(state: SourcesViewModel.ConnectionState): Boolean =
    state is SourcesViewModel.ConnectionState.Connected ||
        state is SourcesViewModel.ConnectionState.SyncInProgress ||
        state is SourcesViewModel.ConnectionState.FailedToSync

private fun isConnected(state: AuthState): Boolean = state is AuthState.Connected
