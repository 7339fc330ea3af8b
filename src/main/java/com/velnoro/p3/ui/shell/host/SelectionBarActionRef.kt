/*
 * Turns host.dispatchEvent into a callback that forwards each selection bar action to the host.
 */
package com.velnoro.p3.ui.shell.host

import com.velnoro.mobile.ui.shell.host.ShellHostState
import com.velnoro.player.ui.shell.compact.SelectionBarAction

internal fun selectionBarActionRef(host: ShellHostState): (SelectionBarAction) -> Unit = host::dispatchEvent
