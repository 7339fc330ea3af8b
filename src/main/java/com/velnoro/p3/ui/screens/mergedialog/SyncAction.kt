/*
 * Closed set of trailing actions for a sync row; toAction picks one per source from its sync state
 * and whether it is a file.
 */
package com.velnoro.p3.ui.screens.mergedialog

import androidx.compose.runtime.Immutable

@Immutable
sealed interface SyncAction {
    data object Sync : SyncAction
    data object Retry : SyncAction
    data object Continue : SyncAction
    data object Cancel : SyncAction
    data object View : SyncAction
    data object Configure : SyncAction
    data object Reviewing : SyncAction
}
