package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** Increments [count] for each value that arrives while Search is shown and no modal is open. */
internal class SearchCountCollector(
    private val host: ShellHostState,
    private val count: MutableIntState,
) : FlowCollector<Int> {
    /**
     * The emitted value is ignored; a value arriving on another tab or under a modal is dropped,
     * not deferred.
     */
    override suspend fun emit(value: Int) {
        if (host.navState.selectedTab == MobileShellTab.Search && !host.modalOpen) {
            count.intValue++
        }
    }
}
