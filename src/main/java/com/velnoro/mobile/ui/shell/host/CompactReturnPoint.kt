/*
 * Pairs a compact destination with the shell tab to restore together.
 */
package com.velnoro.mobile.ui.shell.host

import com.velnoro.player.ui.shell.compact.CompactDestination

internal data class CompactReturnPoint(
    val page: CompactDestination,
    val tab: MobileShellTab,
)
