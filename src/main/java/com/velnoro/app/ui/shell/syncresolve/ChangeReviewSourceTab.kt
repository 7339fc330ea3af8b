/*
 * Wraps one source with its change count and sync flag, deriving a key and a tab label.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source

data class ChangeReviewSourceTab(
    val source: Source,
    val changeCount: Int,
    val syncsHere: Boolean,
) {
    val sourceKey: String
        get() = "${source.type.name}:${source.id}"

    val tabLabel: String
        get() = "${source.displayName} · $changeCount"

}
