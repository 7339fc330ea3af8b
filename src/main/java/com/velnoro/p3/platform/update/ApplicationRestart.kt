package com.velnoro.p3.platform.update

import com.sun.jna.Native
import com.velnoro.p3.platform.window.ActiveWindowProvider

/**
 * Registers the app with Windows' RegisterApplicationRestart so the OS
 * relaunches it after an installer closes it.
 *
 * Call [registerRestart] before starting an install. Outside Windows or when
 * the API call fails, registration returns false.
 */
object ApplicationRestart {

    fun registerRestart(): Boolean = tryRegisterRestart()

    fun unregisterRestart() { tryUnregisterRestart() }

    private fun tryRegisterRestart(): Boolean {
        if (!isWindows()) return false
        return try {
            val kernel32 = loadKernel32()
            // A null command line with flags 0 asks for a restart with no extra arguments; the
            // call returns 0 on success.
            val result = kernel32.RegisterApplicationRestart(null, 0)
            result == 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Failures are swallowed, because unregistering only undoes a registration on failure paths.
     */
    private fun tryUnregisterRestart() {
        if (!isWindows()) return
        runCatching {
            val kernel32 = loadKernel32()
            kernel32.UnregisterApplicationRestart()
        }
    }

    /**
     * Loaded fresh on each call; the mapping binds by method name, so RestartNative must keep the
     * exact API names.
     */
    private fun loadKernel32(): RestartNative {
        return Native.load("kernel32", RestartNative::class.java)
    }

    private fun isWindows(): Boolean {
        val osName = System.getProperty("os.name") ?: ""
        // Matches any os.name containing "win", ignoring case.
        return osName.lowercase().contains("win")
    }

    fun getWindowId(): Long? = findWindowId()

    private fun findWindowId(): Long? {
        val window = ActiveWindowProvider.activeWindow() ?: return null
        val nativeId = runCatching { Native.getComponentID(window) }.getOrNull() ?: return null
        // A zero id is treated like no window at all.
        return if (nativeId != 0L) nativeId else null
    }
}
