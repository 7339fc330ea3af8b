/*
 * Pushes the two stored sizes into the floating player state when invoked in a coroutine scope. A
 * null state skips the update.
 */
package com.velnoro.p3.ui.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.velnoro.player.ui.components.FloatingPlayerState
import kotlinx.coroutines.CoroutineScope

private class ReportSizeEffect(
    private val floatingState: FloatingPlayerState?,
    private val firstSize: MutableState<IntSize>,
    private val secondSize: MutableState<IntSize>
) {
    suspend operator fun CoroutineScope.invoke() {
        // Both values are read at each call, so each call reports the latest sizes.
        floatingState?.updateSizes(firstSize.value, secondSize.value)
    }
}
