/*
 * Watches paging load states and calls setSelectedIndex with the anchor's reorderVersion, or null
 * when there is no anchor. The shared wasLoading ref keeps the previous emission's flag.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.paging.LoadState
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollAnchor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class LoadStateCollector(
    private val wasLoading: Ref.BooleanRef,
    private val anchorState: State<PlaylistScrollAnchor?>,
    private val selectedIndex: MutableState<Int?>,
) : FlowCollector<LoadState> {
    // Records the anchor's version only when loading starts.
    override suspend fun emit(value: LoadState) {
        val loading = value is LoadState.Loading
        if (loading && !wasLoading.element) {
            setSelectedIndex(selectedIndex, anchorState.value?.reorderVersion)
        }
        // This is set after the check, so several Loading emissions in a row trigger only once.
        // Any other state clears the flag and arms the next Loading.
        wasLoading.element = loading
    }
}
