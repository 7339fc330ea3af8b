package com.velnoro.p3.ui.shell.host

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer change at the Initial pass, before child elements get to see it.
internal object ConsumeInitialPointers : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // At the Initial pass parents come before children, so descendants only ever see
                // changes already consumed.
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
    }
}
