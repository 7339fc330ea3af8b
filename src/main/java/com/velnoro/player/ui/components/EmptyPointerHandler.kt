/*
 * A pointer input handler that returns at once, awaiting and consuming no events.
 */
package com.velnoro.player.ui.components

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object EmptyPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = Unit
}
