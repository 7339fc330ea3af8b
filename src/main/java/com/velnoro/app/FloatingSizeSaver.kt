/*
 * Saves the window size to preferences only while its placement is floating, so maximized or
 * fullscreen sizes never overwrite the stored values.
 */
package com.velnoro.app

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import com.velnoro.p3.domain.PreferencesRepository

internal class FloatingSizeSaver(private val preferences: PreferencesRepository) {
    suspend fun collectSizeChange(pairValue: Pair<DpSize, WindowPlacement>) {
        val (size, placement) = pairValue
        if (placement == WindowPlacement.Floating) {
            // toInt truncates, so 812.7 dp is stored as 812.
            preferences.setWidth(size.width.value.toInt())
            preferences.setHeight(size.height.value.toInt())
        }
    }
}
