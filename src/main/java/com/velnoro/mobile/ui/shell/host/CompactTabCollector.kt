package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.State
import com.velnoro.player.ui.shell.compact.CompactDestination
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Resets the Library tab whenever the observed index changes; a repeated index is ignored. */
internal class CompactTabCollector(
    private val lastIndex: Ref.IntRef,
    private val onTabSelected: State<(MobileShellTab, CompactDestination) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The initial lastIndex decides whether the first emission triggers a reset.
        if (value != lastIndex.element) {
            lastIndex.element = value
            onTabSelected.value(MobileShellTab.Library, CompactDestination.Settings)
        }
    }
}
