package com.velnoro.fileimport.ui.window

import com.sun.jna.Structure

/**
 * Represents a rectangle made of an origin point and a size.
 */
open class NSRect(
    @JvmField var origin: NSPoint = NSPoint(),
    @JvmField var size: NSSize = NSSize()
) : Structure() {
    /**
     * Origin then size, embedded inline, giving four consecutive doubles in native memory.
     */
    override fun getFieldOrder(): List<String> {
        return listOf("origin", "size")
    }

    /** The rectangle as a native call returns it by value. */
    class ByValue : NSRect(), Structure.ByValue
}
