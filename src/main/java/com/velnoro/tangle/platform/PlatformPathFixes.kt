package com.velnoro.tangle.platform

import com.velnoro.p3.logging.ConsoleLogger

/**
 * The early start-up steps that must run before any native library loads or any window opens:
 * the Mac App Store library paths, the isolated SQLite natives on Linux, the X11 window class, and
 * the filtered console output.
 */
object PlatformPathFixes {
    fun applyAll() {
        ConsoleLogger.redirectOutput()
        MacAppStoreBootstrap.configureAppStoreLibraries()
        SqliteNativeIsolation.isolateBundledNatives()
        LinuxWindowClass.applyWmClass()
    }
}
