package com.velnoro.app.ui.screens.tracks

/**
 * Track IDs stamped with the scope key they were captured for.
 *
 * @property scopeKey scope key the [ids] belong to; may be `null`.
 * @property ids track IDs belonging to [scopeKey].
 */
data class ScopeTrackIds(
    val scopeKey: String?,
    val ids: Set<Long>,
) {
    /**
     * EMPTY has a null scope key and no IDs, so it belongs to no scope.
     */
    companion object {
        /**
         * A shared instance; being a data class, it compares equal to any other null-keyed empty
         * value.
         */
        val EMPTY: ScopeTrackIds = ScopeTrackIds(scopeKey = null, ids = emptySet())
    }
}
