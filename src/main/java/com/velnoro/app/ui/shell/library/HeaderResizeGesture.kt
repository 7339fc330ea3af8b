package com.velnoro.app.ui.shell.library

/**
 * Bundles a column's key with the four callbacks that drive its resize gesture.
 */
internal data class ResizingHandle(
    val key: String,
    val onResizeStart: () -> Unit,
    val onResize: (Float) -> Unit,
    val onResizeEnd: () -> Unit,
    /**
     * Hover-tracking callback, called with the handle's boundary key and whether the pointer is
     * over it.
     */
    val onHoverChange: (handleKey: String, hovered: Boolean) -> Unit,
)
