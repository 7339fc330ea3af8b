package com.velnoro.p3.ui.designsystem.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableIntStateOf
import kotlin.ranges.coerceAtLeast

@Stable
class Counter {
    /**
     * Held in Compose state so that composables reading isPositive recompose when the count
     * changes.
     */
    private val count = mutableIntStateOf(0)
    
    fun increment() {
        count.intValue++
    }
    
    fun decrement() {
        // Clamped at zero, so extra decrements never go negative. One increment always makes
        // isPositive true again.
        count.intValue = (count.intValue - 1).coerceAtLeast(0)
    }
    
    val isPositive: Boolean
        get() = count.intValue > 0
}
