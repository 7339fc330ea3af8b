package com.velnoro.tangle.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.velnoro.p3.logging.AppLogger
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment

/**
 * Detects whether the current desktop supports translucent (alpha-composited) windows.
 *
 * Combines `GraphicsDevice.isWindowTranslucencySupported` with, on Linux, a check for an
 * owned X11 `_NET_WM_CM_Sn` compositing-manager selection. On other platforms the JVM
 * check alone decides.
 *
 * The probes are lazy and any failure degrades to `false`.
 */
object WindowTranslucency {

    /** Whether the backend supports windows whose alpha varies per pixel. */
    val isPerPixelTranslucent: Boolean by lazy(::probePerPixel)

    /** Whether the backend supports a uniformly translucent window. */
    val isTranslucent: Boolean by lazy(::probeTranslucent)

    /**
     * Shared by both probes, so the X11 query runs at most once.
     */
    private val hasCompositor: Boolean by lazy(::probeCompositor)

    private fun isSupportedBy(mode: GraphicsDevice.WindowTranslucency): Boolean = try {
        // A headless environment never counts as translucent.
        !GraphicsEnvironment.isHeadless() &&
            GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
                .isWindowTranslucencySupported(mode)
    } catch (error: Throwable) {
        // A GraphicsEnvironment that cannot initialise degrades to "no translucency".
        false
    }

    private fun probePerPixel(): Boolean =
        isSupportedBy(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT) && hasCompositor

    private fun probeTranslucent(): Boolean =
        isSupportedBy(GraphicsDevice.WindowTranslucency.TRANSLUCENT) && hasCompositor

    private fun probeCompositor(): Boolean {
        // Outside Linux the compositor always counts as present, so the JVM check alone decides.
        if (OperatingSystem.current() != OperatingSystem.LINUX) return true
        val running = queryX11Compositor()
        AppLogger.instance().info(tag = "WindowTranslucency", message = { compositorLogMessage(running) })
        return running
    }

    private fun compositorLogMessage(running: Boolean): String =
        "Linux compositing manager running: $running"

    /**
     * True when an `_NET_WM_CM_S<screen>` selection is owned, meaning a compositor is running
     * for this display.
     */
    private fun queryX11Compositor(): Boolean = try {
        val x11 = Native.load("X11", X11::class.java)
        // A null display, for example when DISPLAY is unset or under Wayland without XWayland,
        // counts as no compositor.
        val display = x11.XOpenDisplay(null) ?: return false
        try {
            // XDefaultScreen returns the default screen index, which _NET_WM_CM_S<n> is keyed by.
            val screen = x11.XDefaultScreen(display)
            // With onlyIfExists false the atom is created if missing; zero therefore means the
            // call failed.
            val atom = x11.XInternAtom(display, "_NET_WM_CM_S$screen", false)
            // A non-zero selection owner means some client holds the compositing-manager
            // selection.
            atom != 0L && x11.XGetSelectionOwner(display, atom) != 0L
        } finally {
            // Closed on every path, including when a query above throws.
            x11.XCloseDisplay(display)
        }
    } catch (error: Throwable) {
        AppLogger.instance().warn(tag = "WindowTranslucency", message = { x11ErrorMessage(error) })
        false
    }

    private fun x11ErrorMessage(error: Throwable): String =
        "Could not query the X11 compositor: ${error.message}"

    private interface X11 : Library {
        fun XOpenDisplay(name: String?): Pointer?

        fun XDefaultScreen(display: Pointer): Int

        /**
         * Atom and Window are mapped to Long, which is 64 bits wide and matches the C long on
         * 64-bit Linux.
         */
        fun XInternAtom(display: Pointer, name: String, onlyIfExists: Boolean): Long

        fun XGetSelectionOwner(display: Pointer, atom: Long): Long

        fun XCloseDisplay(display: Pointer): Int
    }
}
