/*
 * Builds the user-facing message reporting how many seconds apart two durations are.
 */
package com.velnoro.app.ui.shell.syncresolve

internal object DurationMessages {
    fun closeDurationMessage(deltaSeconds: Int): String =
        "Durations are close by $deltaSeconds seconds"
}
