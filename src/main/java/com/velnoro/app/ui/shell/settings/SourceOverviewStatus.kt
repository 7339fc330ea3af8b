/*
 * Models the status card's three states: a connected Rekordbox library, a connected default source
 * and a disconnected source. Each state exposes the card's metrics through the shared property, so
 * metrics can be read without matching the variant.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Immutable

@Immutable
sealed interface SourceOverviewStatus {
    val metrics: SourceOverviewStatusCardMetrics

    @Immutable
    data class ConnectedRekordbox(
        override val metrics: SourceOverviewStatusCardMetrics,
        val sourceName: String,
        val libraryPath: String,
        val onChangeLocation: (() -> Unit)?,
        val onDisconnect: (() -> Unit)?,
    ) : SourceOverviewStatus

    @Immutable
    data class ConnectedDefault(
        override val metrics: SourceOverviewStatusCardMetrics,
        val sourceName: String,
        val accountValue: String,
        val onDisconnect: (() -> Unit)?,
        val importedDataActions: List<SourceOverviewStatusCardAction> = emptyList(),
        val identityKind: SourceOverviewStatusCardIdentityKind =
            SourceOverviewStatusCardIdentityKind.Account,
    ) : SourceOverviewStatus

    @Immutable
    data class DisconnectedDefault(
        override val metrics: SourceOverviewStatusCardMetrics,
        val sourceName: String,
        val onRemoveImportedData: (() -> Unit)?,
        val showReconnectHint: Boolean,
    ) : SourceOverviewStatus
}
