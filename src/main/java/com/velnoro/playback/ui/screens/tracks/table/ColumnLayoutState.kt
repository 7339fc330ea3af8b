/*
 * Holds the track table's column layout as a state flow that starts empty and is filled once by a
 * coroutine in the given scope, which reads the "tracks" ColumnLayout from preferences. Collectors
 * first see the empty list, then the loaded columns.
 */
package com.velnoro.playback.ui.screens.tracks.table

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.preferences.ColumnLayout
import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.data.preferences.PreferencesStore
import com.velnoro.app.ui.screens.tracks.TracksScreenResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class ColumnLayoutState(
    private val preferences: PreferencesStore,
    private val analytics: AnalyticsTracker,
    private val scope: CoroutineScope,
    private val onEvent: suspend (TracksScreenResult) -> Unit
) {
    private val _columns = MutableStateFlow<List<ColumnSpec>>(emptyList())
    val columns: StateFlow<List<ColumnSpec>> = _columns.asStateFlow()

    init {
        scope.launch {
            // A missing layout, a layout without columns or any thrown error all leave the list
            // empty, so the table never fails to build over bad stored preferences.
            _columns.value = try { (preferences.get<ColumnLayout>("tracks"))?.columns ?: emptyList() } catch (_: Throwable) { emptyList() }
        }
    }
}
