/*
 * Turns connect requests for a source type from the combine view model into settings destinations
 * and hands each one to the supplied selection callback. A source type is first mapped to a kind
 * through TrackListHelpers, then that kind is mapped to a destination.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.app.ui.shell.settings.SettingsDestination
import com.velnoro.app.ui.shell.settings.destinationForKind
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel
import kotlinx.coroutines.CoroutineScope

private class SettingsCollectionJob(
    private val combine: CombineViewModel,
    private val onSelect: (SettingsDestination) -> Unit,
) {
    /**
     * Returns only when the connect request flow completes.
     */
    suspend fun launch(scope: CoroutineScope) {
        combine.connectRequests.collect { type: SourceType ->
            // Source types without a settings destination are ignored.
            destinationForKind(TrackListHelpers.kindOfType(type))?.let(onSelect)
        }
    }
}
