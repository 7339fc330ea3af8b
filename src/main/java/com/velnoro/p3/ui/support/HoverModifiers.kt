/*
 * Attaches pointer Enter and Exit listeners that call the given callbacks, and exposes a
 * hover-support flag.
 */
package com.velnoro.p3.ui.support

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

@OptIn(ExperimentalComposeUiApi::class)
fun onHoverChanged(
    modifier: Modifier,
    onEnter: () -> Unit,
    onExit: () -> Unit
): Modifier = modifier
    .onPointerEvent(PointerEventType.Enter) { onEnter() }
    .onPointerEvent(PointerEventType.Exit) { onExit() }

/**
 * The getter returns a constant, so every read reports hover as supported.
 */
val supportsHover: Boolean
    get() = true
