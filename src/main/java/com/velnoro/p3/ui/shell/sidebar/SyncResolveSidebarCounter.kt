/*
 * Merges sync-resolve counts into a badge total and picks a severity. Negative counts are clamped
 * to zero, so they never lower the total.
 */
package com.velnoro.p3.ui.shell.sidebar

import androidx.compose.runtime.Immutable

@Immutable
data class SyncResolveSidebarCounter(
    val pendingChanges: Int = 0,
    val activeDuplicateSuggestions: Int = 0,
    val hasCurrentSourceError: Boolean = false,
    val hasInterruptedSource: Boolean = false,
) {
    val totalCount: Int
        get() = pendingChanges.coerceAtLeast(0) + activeDuplicateSuggestions.coerceAtLeast(0)

    val indicator: SidebarCounterIndicator
        get() = when {
            hasCurrentSourceError -> SidebarCounterIndicator.Error
            // Duplicate suggestions alone give None: pendingChanges 0 and
            // activeDuplicateSuggestions 3 show no indicator, yet needsAttention is true.
            pendingChanges <= 0 && !hasInterruptedSource -> SidebarCounterIndicator.None
            else -> SidebarCounterIndicator.Warning
        }

    val needsAttention: Boolean
        get() = totalCount > 0 || hasCurrentSourceError || hasInterruptedSource
}
