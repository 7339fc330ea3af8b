/*
 * Moves the native macOS standard window buttons of an AWT window. repositionButtons returns early
 * on other systems. Otherwise it gets the NSWindow pointer through reflection over JDK internals,
 * asks it for each standard button and reads that button's frame. On the first successful lookup
 * for a window, the frames' origins go into a weak map. Every later move is computed from those
 * stored origins, so the buttons are shown and placed at a fixed offset rather than drifting.
 */
package com.velnoro.fileimport.ui.window

import com.sun.jna.Pointer
import java.awt.Component
import java.awt.Window
import java.util.WeakHashMap

// Original origins of each window's standard buttons, so every move starts from the same base.
private val buttonsByWindow = WeakHashMap<Window, List<NSPoint>>()

/**
 * Shows the native macOS standard window buttons and moves them by [deltaX]/[deltaY]
 * from their original position. Returns true on other systems, false if the
 * buttons could not be found or moved.
 */
fun repositionButtons(window: Window, deltaX: Double, deltaY: Double): Boolean {
    if (!System.getProperty("os.name").contains("Mac", ignoreCase = true)) {
        return true
    }
    return runCatching {
        // An empty list returns false before anything is cached, so a later call can still record
        // the origins.
        val buttons = findNativeButtons(window).takeIf { it.isNotEmpty() } ?: return@runCatching false
        // Offsets are absolute from the first recorded origin. For example, calling twice with
        // deltaX 10 leaves a button at origin.x + 10, not + 20.
        val origins = buttonsByWindow.getOrPut(window) { buttons.map { it.frame.origin.copyPoint() } }
        buttons.forEachIndexed { index, button ->
            ObjCBridge.sendBoolMessage(button.button, ObjCBridge.selector("setHidden:"), false)
            // deltaX is added to x while deltaY is subtracted from y. If more buttons are found
            // now than origins were cached, the extra ones are shown but not moved.
            origins.getOrNull(index)?.let { origin ->
                ObjCBridge.sendPointMessage(
                    button.button,
                    ObjCBridge.selector("setFrameOrigin:"),
                    NSPoint.ByValue(origin.x + deltaX, origin.y - deltaY),
                )
            }
        }
        // Any exception from reflection or a native call is turned into false by getOrDefault
        // below.
        true
    }.getOrDefault(false)
}

/**
 * Result keeps the order of types 0, 1 and 2, minus any that are null or zero, and that order
 * indexes the cached origins.
 */
private fun findNativeButtons(window: Window): List<NativeWindowButton> {
    val nsWindow = findPlatformWindowPointer(window) ?: return emptyList()
    return listOf(0L, 1L, 2L).mapNotNull { buttonType ->
        val button = ObjCBridge.sendPointerMessage(
            nsWindow,
            ObjCBridge.selector("standardWindowButton:"),
            buttonType,
        ) ?: return@mapNotNull null
        if (Pointer.nativeValue(button) == 0L) return@mapNotNull null
        NativeWindowButton(
            button = button,
            frame = ObjCBridge.sendRectMessage(button, ObjCBridge.selector("frame")),
        )
    }
}

/**
 * Goes from the AWT peer to its getPlatformWindow() result, then to the first field named ptr on
 * that class or a superclass. Returns null if any step finds nothing or the pointer is 0.
 */
private fun findPlatformWindowPointer(window: Window): Pointer? {
    val componentPeer = window.peer() ?: return null
    val platformWindow = componentPeer.javaClass.methods
        .firstOrNull { it.name == "getPlatformWindow" && it.parameterCount == 0 }
        ?.invoke(componentPeer)
        ?: return null
    val pointerField = generateSequence(platformWindow.javaClass as Class<*>?) { it.superclass }
        .mapNotNull { clazz -> clazz.declaredFields.firstOrNull { it.name == "ptr" } }
        .firstOrNull()
        ?: return null
    // Allows the reflective read whatever the field's declared visibility is.
    pointerField.isAccessible = true
    val nativePointer = pointerField.getLong(platformWindow)
    return nativePointer.takeIf { it != 0L }?.let(::Pointer)
}

/**
 * Uses the JDK-internal AWTAccessor; if it is absent, forName or getMethod throws, which
 * repositionButtons turns into false.
 */
private fun Component.peer(): Any? {
    val componentAccessor = Class.forName("sun.awt.AWTAccessor")
        .getMethod("getComponentAccessor")
        .invoke(null)
    return componentAccessor.javaClass.methods
        .firstOrNull { it.name == "getPeer" && it.parameterCount == 1 }
        ?.invoke(componentAccessor, this)
}
