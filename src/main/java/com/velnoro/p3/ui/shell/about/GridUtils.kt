/*
 * Grid helpers that size a cell grid with spare cells and wrap positions and indices so content
 * repeats.
 */
package com.velnoro.p3.ui.shell.about

import com.velnoro.p3.domain.core.ImageItem

fun computeGridSize(width: Float, height: Float, cellSize: Float): Pair<Int, Int> {
    if (width <= 0f || height <= 0f || cellSize <= 0f) return 16 to 16
    // Adds five cells per axis, e.g. width 100 and cell 30 give 3+5=8 columns.
    return ((width / cellSize).toInt() + 2 * 2 + 1) to ((height / cellSize).toInt() + 2 * 2 + 1)
}

fun wrapModulo(value: Float, origin: Float, size: Float): Float {
    if (size <= 0f) return value
    // Kotlin's % keeps the dividend's sign, so size is added before the second %; value -5, origin
    // 0, size 10 gives 5.
    return ((value - origin) % size + size) % size + origin
}

fun List<ImageItem>.itemAtWrapped(columnIndex: Int): ImageItem? {
    if (isEmpty()) return null
    val safeIndex = columnIndex % size
    return this[safeIndex]
}
