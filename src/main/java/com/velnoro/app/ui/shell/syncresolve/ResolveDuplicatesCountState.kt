/*
 * Holds a nullable count in Compose state, so composables that read it recompose when it changes.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf

@Stable
class ResolveDuplicatesCountState {
    private val countState = mutableStateOf<Int?>(null)
    val count: Int? get() = countState.value
    private fun setCount(count: Int?) { countState.value = count }

    /**
     * Zero or negative input is ignored and the earlier value stays, so 3 followed by
     * setPositiveCount(0) is still 3; only clearCount resets it to null.
     */
    fun setPositiveCount(count: Int) { if (count > 0) setCount(count) }
    fun clearCount() { setCount(null) }
}
