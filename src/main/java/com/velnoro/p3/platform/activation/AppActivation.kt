package com.velnoro.p3.platform.activation

import com.velnoro.p3.platform.windowing.ActiveWindowProvider
import java.awt.Frame
import javax.swing.SwingUtilities

/** Brings the program's window to the front, e.g. when a second launch forwards a link to it. */
object AppActivation {
    fun bringToFront() {
        val window = ActiveWindowProvider.activeWindow() ?: return
        SwingUtilities.invokeLater {
            if (window is Frame && window.extendedState and Frame.ICONIFIED != 0) {
                window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
            }
            window.isVisible = true
            window.toFront()
            window.requestFocus()
        }
    }
}
