/*
 * Finds and loads the native StoreKit bridge through JNA and locates an optional StoreKit
 * configuration file. loadLibrary tries an explicit or library-path file first, then lets JNA
 * search by the name TangleStoreKit. It records any failure message for getLoadError to report.
 */
package com.velnoro.tangle.platform.billing

import com.sun.jna.Native
import com.velnoro.p3.logging.AppLogger
import java.io.File

object StoreKitLoader {
    /**
     * Volatile so a message set on the loading thread is seen by any thread that later calls
     * getLoadError.
     */
    @Volatile
    private var loadError: String? = null

    fun getLoadError(): String? = loadError

    fun loadLibrary(): TangleStoreKitLib? {
        // Cleared first so a successful load does not keep reporting an earlier failure.
        loadError = null
        val path = findLibraryPath()
        return runCatching {
            if (path != null) Native.load(path, TangleStoreKitLib::class.java)
            else Native.load("TangleStoreKit", TangleStoreKitLib::class.java)
        }.getOrElse { e ->
            loadError = e.message ?: "Could not load libTangleStoreKit.dylib"
            AppLogger.instance().warn("MacStoreKit") { loadError.orEmpty() }
            null
        }
    }

    fun findLibraryPath(): String? {
        System.getProperty("tangle.storekit.library")?.takeIf { it.isNotBlank() }?.let { return it }
        // Only the first java.library.path entry is checked, and only an existing file there
        // counts.
        return System.getProperty("java.library.path")
            ?.split(File.pathSeparator)
            ?.firstOrNull()
            ?.let { File(it, "libTangleStoreKit.dylib") }
            ?.takeIf { it.isFile }
            ?.absolutePath
    }

    fun findConfigPath(): String? {
        (System.getProperty("tangle.storekit.config")
            ?: System.getenv("TANGLE_STOREKIT_CONFIG"))
            ?.takeIf { it.isNotBlank() && File(it).isFile }
            ?.let { return it }
        // These fallbacks are relative to the working directory, so they match only when run from
        // a directory containing iosApp or one whose parent contains it.
        return listOf(
            File("iosApp/iosApp/TanglePro.storekit"),
            File("../iosApp/iosApp/TanglePro.storekit")
        ).firstOrNull { it.isFile }?.absolutePath
    }
}
