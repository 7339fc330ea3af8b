package com.velnoro.app.ui.shell.library

/**
 * Bundles a column's key with the four callbacks that drive its resize gesture.
 */
private data class HeaderResizeGesture(
    val columnKey: String,
    val onStart: () -> Unit,
    val onResize: (Float) -> Unit,
    val onFinished: () -> Unit,
    /**
     * Drag-tracking callback, called with the hovered target column key and
     * whether the right edge is meant.
     */
    val onTargetHoverChanged: (targetColumnKey: String?, rightEdge: Boolean) -> Unit,
)
