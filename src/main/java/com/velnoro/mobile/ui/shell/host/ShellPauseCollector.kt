/*
 * Adapts a Unit flow to the shell host's active version.
 */
package com.velnoro.mobile.ui.shell.host

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each signal to [ShellHostState.bumpActiveVersion]. */
internal class ShellPauseCollector(private val host: ShellHostState) : FlowCollector<Unit> {
    /**
     * The value carries no data, so each arrival alone triggers one bump.
     */
    override suspend fun emit(value: Unit) {
        host.bumpActiveVersion()
    }
}
