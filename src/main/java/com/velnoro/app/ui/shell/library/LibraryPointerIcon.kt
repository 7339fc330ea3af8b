/*
 * Returns an east-resize AWT cursor icon when clickable, otherwise the default pointer icon.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Cursor

internal fun pointerIconFor(isClickable: Boolean): PointerIcon =
    if (isClickable) PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)) else PointerIcon.Default
