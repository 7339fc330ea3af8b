/*
 * Pairs a native window button pointer with the frame read when found.
 */
package com.velnoro.fileimport.ui.window

import com.sun.jna.Pointer

internal data class NativeWindowButton(
    val button: Pointer,
    val frame: NSRect,
)
