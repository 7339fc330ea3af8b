/*
 * JNA structure holding a width and a height as doubles, laid out in memory in that order.
 */
package com.velnoro.fileimport.ui.window

import com.sun.jna.Structure

/**
 * Represents 2D dimensions.
 */
open class NSSize(
    @JvmField var width: Double = 0.0,
    @JvmField var height: Double = 0.0
) : Structure() {
    override fun getFieldOrder(): List<String> {
        return listOf("width", "height")
    }
}
