/*
 * Receives each window placement and stores whether it is maximized; floating and fullscreen both
 * store false.
 */
package com.velnoro.app

import androidx.compose.ui.window.WindowPlacement
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.flow.FlowCollector

internal class PlacementMaximizedCollector(private val preferences: PreferencesRepository) :
    FlowCollector<WindowPlacement> {
    override suspend fun emit(value: WindowPlacement) {
        preferences.setMaximized(value == WindowPlacement.Maximized)
    }
}
