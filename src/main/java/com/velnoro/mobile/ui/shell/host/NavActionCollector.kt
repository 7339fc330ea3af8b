package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Routes detail requests: library items go through [navigate], sync requests select the Sync tab. */
internal class NavActionCollector(
    private val host: ShellHostState,
    private val navigate: State<(String) -> Unit>,
) : FlowCollector<DetailsRequest> {
    override suspend fun emit(value: DetailsRequest) {
        when (value) {
            is DetailsRequest.ShowLibraryItem -> navigate.value(value.itemId)
            DetailsRequest.ShowSync -> host.selectTab(MobileShellTab.Sync)
        }
    }
}
