package com.velnoro.p3.platform.windowing

import java.awt.Window
import java.util.concurrent.CopyOnWriteArrayList

/** The program's open windows; the one registered last is the active one. */
object ActiveWindowProvider {
    private val windows = CopyOnWriteArrayList<Window>()

    @Volatile
    var activeWindow: Window? = null

    fun register(window: Window) {
        windows.addIfAbsent(window)
        activeWindow = window
    }

    fun unregister(window: Window) {
        windows.remove(window)
        if (activeWindow === window) activeWindow = windows.lastOrNull()
    }

    fun activeWindow(): Window? = activeWindow
}
