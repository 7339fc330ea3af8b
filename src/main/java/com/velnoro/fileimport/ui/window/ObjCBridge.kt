/*
 * Sends Objective-C messages through JNA. Selectors are registered by name, and objc_msgSend is
 * invoked with one wrapper per argument or return shape. Rects use objc_msgSend_stret on x86_64.
 */
package com.velnoro.fileimport.ui.window

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

internal object ObjCBridge {
    private val objcLibrary = NativeLibrary.getInstance("objc")
    private val selRegisterName = objcLibrary.getFunction("sel_registerName")
    private val msgSend = objcLibrary.getFunction("objc_msgSend")
    /**
     * Null when the symbol can't be found, so sendRectMessage then falls back to plain
     * objc_msgSend.
     */
    private val msgSendStret = runCatching { objcLibrary.getFunction("objc_msgSend_stret") }.getOrNull()
    private val isX86 = System.getProperty("os.arch")!!.let {
        it.contains("x86_64", ignoreCase = true) || it.contains("amd64", ignoreCase = true)
    }

    fun selector(name: String): Pointer = selRegisterName.invokePointer(arrayOf(name))

    fun sendPointerMessage(receiver: Pointer, selector: Pointer, intArg: Long): Pointer? {
        return msgSend.invokePointer(arrayOf<Any>(receiver, selector, intArg))
    }

    // Struct returns go through objc_msgSend_stret on x86_64 when it is available.
    fun sendRectMessage(receiver: Pointer, selector: Pointer): NSRect {
        val stret = msgSendStret
        return if (isX86 && stret != null) {
            // The stret call writes into the struct's native memory, passed as the first argument.
            NSRect().also { rect ->
                stret.invokeVoid(arrayOf(rect.pointer, receiver, selector))
                // read() copies that native memory into the structure's fields.
                rect.read()
            }
        } else {
            // Without stret, JNA's ByValue mapping returns the struct directly from objc_msgSend.
            msgSend.invoke(NSRect.ByValue::class.java, arrayOf(receiver, selector))!! as NSRect
        }
    }

    fun sendBoolMessage(receiver: Pointer, selector: Pointer, value: Boolean) {
        // The Boolean travels as a single byte, 1 or 0.
        msgSend.invokeVoid(arrayOf<Any>(receiver, selector, if (value) 1.toByte() else 0.toByte()))
    }

    fun sendPointMessage(receiver: Pointer, selector: Pointer, value: NSPoint.ByValue) {
        msgSend.invokeVoid(arrayOf<Any>(receiver, selector, value))
    }
}
