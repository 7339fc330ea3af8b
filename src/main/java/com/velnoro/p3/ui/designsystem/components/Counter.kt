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

    // The same two steps under the names the dialog family and its hosts call them.
    fun claim() = increment()
    fun attach() = increment()
    fun notifyDialogShown() = increment()
    fun release() = decrement()
    fun detach() = decrement()
    fun notifyDialogHidden() = decrement()
}

/**
 * The count of open dialogs and sheets that a host provides through [LocalDialogState]: each
 * dialog counts itself while it is shown.
 */
typealias InstinctDialogController = Counter
internal typealias DialogController = Counter
internal typealias DecorationOwner = Counter
