/*
 * Immutable state built by buildSyncStatus: one row per listed source, plus the Sync All button's
 * visibility, label and enabled flag.
 */
package com.velnoro.p3.ui.screens.mergedialog

import androidx.compose.runtime.Immutable

@Immutable
data class SyncStatusUiModel(
    val items: List<SyncItemUiModel>,
    val syncAllButton: SyncAllButtonUiModel
) {
    companion object {
        @Suppress("ConstPropertyName")
        private val EMPTY = SyncStatusUiModel(
            items = emptyList(),
            syncAllButton = SyncAllButtonUiModel(
                visible = false,
                text = "Sync All",
                enabled = false
            )
        )
        /**
         * Each read returns the same cached EMPTY instance, which has no rows and a hidden,
         * disabled button.
         */
        val empty: SyncStatusUiModel get() = EMPTY
    }
}
