package com.velnoro.tangle.platform

import com.velnoro.p3.logging.AppLogger
import java.awt.Toolkit

/**
 * Sets the X11 WM_CLASS of the app windows from the `tangle.linux.wmClass` system property
 * by writing XToolkit's `awtAppClassName` field.
 *
 * Does nothing when the property is unset or blank, on toolkits other than XToolkit, and
 * on non-Linux platforms.
 */
object LinuxWindowClass {

    fun applyWmClass() {
        if (OperatingSystem.current() != OperatingSystem.LINUX) return
        // A blank value is treated the same as an unset one.
        val className = System.getProperty("tangle.linux.wmClass")?.takeIf { it.isNotBlank() } ?: return
        try {
            val toolkit = Toolkit.getDefaultToolkit()
            // Only XToolkit has the awtAppClassName field.
            if (toolkit.javaClass.name != "sun.awt.X11.XToolkit") return
            // A reflective write into JDK internals; on newer JDKs it can throw an access error
            // without an --add-opens flag, and the catch below then turns that into a warning.
            val field = toolkit.javaClass.getDeclaredField("awtAppClassName")
            field.isAccessible = true
            // Null receiver because the field is static. It only affects windows created after
            // this call.
            field.set(null, className)
        } catch (error: Throwable) {
            // Failure leaves the toolkit's default WM_CLASS in place.
            AppLogger.instance().warn(tag = "LinuxWindowClass", message = { wmClassErrorMessage(className, error) })
        }
    }

    private fun wmClassErrorMessage(className: String, error: Throwable): String =
        "Could not set WM_CLASS to $className: ${error.message}"
}
