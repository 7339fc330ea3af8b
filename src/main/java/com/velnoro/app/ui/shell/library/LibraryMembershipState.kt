/*
 * Keeps one track-id set per key in a snapshot map and exposes their union as derived state.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf

internal class LibraryMembershipState(
    private val active: Boolean = true
) {
    private val membershipsByKey = mutableStateMapOf<String, Set<Long>>()

    /** Union of all track-id sets currently published under any key. */
    val derivedIds: State<Set<Long>> =
        derivedStateOf { membershipsByKey.values.fold(emptySet<Long>()) { acc, s -> acc + s } }

    fun setMembership(
        key: String,
        trackIds: Set<Long>,
    ) {
        // An inactive instance ignores every call, so its union stays empty.
        if (!active) return
        if (trackIds.isEmpty()) {
            membershipsByKey.remove(key)
        } else {
            // A write replaces the key's set rather than merging. With a={1,2} and b={2,3}, the
            // union is {1,2,3}.
            membershipsByKey[key] = trackIds
        }
    }
}
