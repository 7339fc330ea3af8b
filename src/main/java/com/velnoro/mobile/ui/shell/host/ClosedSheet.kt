package com.velnoro.mobile.ui.shell.host

import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Identifies a sheet that was just dismissed plus the monotonic timestamp at which it was
 * closed.
 *
 * [tab] carries the slot identity of the closed sheet; [closedAt] defaults to a mark taken from
 * [TimeSource.Monotonic] at construction time.
 */
internal data class ClosedSheet(
    val tab: MobileShellTab,
    val closedAt: TimeMark = TimeSource.Monotonic.markNow(),
)
