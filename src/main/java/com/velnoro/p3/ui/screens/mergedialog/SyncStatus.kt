/*
 * Lists the sync statuses a row's subtitle can show, some carrying extra data.
 */
package com.velnoro.p3.ui.screens.mergedialog

import androidx.compose.runtime.Immutable
import kotlin.time.Instant

@Immutable
sealed interface SyncStatus {
  data object Idle : SyncStatus

  data object AwaitingReview : SyncStatus

  data object Synced : SyncStatus

  data object Interrupted : SyncStatus

  data object NeedsAttention : SyncStatus

  data object SyncingFailed : SyncStatus

  /**
   * Carries the current activity text and whether this sync targets a combined list.
   */
  data class Syncing(
    val currentActivity: String,
    val isCombinedListSync: Boolean,
  ) : SyncStatus

  /**
   * SyncedAt and IdleSince attach an Instant to the plain Synced and Idle states.
   */
  data class SyncedAt(
    val updatedAt: Instant,
  ) : SyncStatus

  data class IdleSince(
    val updatedAt: Instant,
  ) : SyncStatus

  /**
   * Carries how many changes are pending.
   */
  data class PendingChanges(
    val count: Int,
  ) : SyncStatus
}
