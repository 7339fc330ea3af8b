/*
 * JNA structure that maps a point of two doubles, with a by-value variant for native calls that
 * pass the point directly.
 */
package com.velnoro.fileimport.ui.window

import com.sun.jna.Structure

/**
 * Represents a 2D point.
 */
open class NSPoint() : Structure() {
    @JvmField var x: Double = 0.0
    @JvmField var y: Double = 0.0

    constructor(x: Double, y: Double) : this() {
        this.x = x
        this.y = y
    }

    /**
     * JNA lays out memory in this order: x, then y.
     */
    override fun getFieldOrder(): List<String> {
        return listOf("x", "y")
    }

    fun copyPoint(): NSPoint {
        return NSPoint(x, y)
    }

    class ByValue : NSPoint, Structure.ByValue {
        constructor() : super()

        constructor(x: Double, y: Double) : super(x, y)
    }
}
