package com.velnoro.p3.ui.shell.host

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer change so that nothing underneath reacts to it.
internal object ConsumePointers : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops until the pointer input coroutine is cancelled, so no event ever gets through
            // unconsumed.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
