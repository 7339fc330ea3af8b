/*
 * On Linux, copies each SQLite JNI library bundled as a classpath resource into one fresh temp
 * directory. It then opens each copy through JNA and points that loader's path system property,
 * and name property where one exists, at the copy. bundledNativesFor maps os.arch to the two
 * resource layouts, and extractAndBind handles one library at a time. The opened handles are kept
 * in loadedLibraries. Only loaders that read these properties after this call see the new values.
 */
package com.velnoro.tangle.platform

import com.sun.jna.Library
import com.sun.jna.NativeLibrary
import com.velnoro.p3.logging.AppLogger
import java.io.File

/**
 * Pre-extracts the bundled SQLite native libraries of Room's bundled JVM driver and
 * xerial sqlite-jdbc to a temp directory, loads them up front with RTLD_NOW|RTLD_LOCAL,
 * and points each loader's path property at that directory.
 *
 * No-op on non-Linux platforms.
 */
object SqliteNativeIsolation {

    fun isolateBundledNatives() {
        if (OperatingSystem.current() != OperatingSystem.LINUX) return

        try {
            // A missing os.arch becomes an empty string, which reaches the else branch of
            // bundledNativesFor and yields no libraries.
            val libraries = bundledNativesFor(System.getProperty("os.arch").orEmpty())
            if (libraries.isEmpty()) {
                AppLogger.instance().warn("LinuxSqliteNativeIsolation") { unsupportedArchMessage() }
                return
            }

            val tempDirectory = java.nio.file.Files.createTempDirectory("tangle-sqlite-natives").toFile()
            // deleteOnExit removes paths in reverse order of registration, so the files registered
            // later in extractAndBind are deleted first and the directory is empty when its own
            // turn comes.
            tempDirectory.deleteOnExit()

            // The libraries are handled one after another; a library skipped with a log entry does
            // not stop the next, but an exception ends the loop and goes to the catch below.
            libraries.forEach { library -> extractAndBind(library, tempDirectory) }
        } catch (error: Throwable) {
            AppLogger.instance().error(
                tag = "LinuxSqliteNativeIsolation",
                message = "Failed to isolate bundled SQLite natives",
                throwable = error,
            )
        }
    }

    /** The native libraries to pre-load for the given os.arch. */
    fun bundledNativesFor(osArch: String): List<BundledSqliteLibrary> {
        // Matching is case-insensitive; for example "AMD64" gives dirArch "x64" and packageArch
        // "x86_64", which yields natives/linux_x64/libsqliteJni.so and
        // org/sqlite/native/Linux/x86_64/libsqlitejdbc.so.
        val (dirArch, packageArch) = when (osArch.lowercase()) {
            "aarch64", "arm64" -> "arm64" to "aarch64"
            "x86_64", "amd64" -> "x64" to "x86_64"
            else -> return emptyList()
        }
        return listOf(
            BundledSqliteLibrary(
                resourcePath = "natives/linux_$dirArch/libsqliteJni.so",
                fileName = "libsqliteJni.so",
                pathProperty = "androidx.sqlite.driver.bundled.path",
                nameProperty = null,
            ),
            BundledSqliteLibrary(
                resourcePath = "org/sqlite/native/Linux/$packageArch/libsqlitejdbc.so",
                fileName = "libsqlitejdbc.so",
                pathProperty = "org.sqlite.lib.path",
                nameProperty = "org.sqlite.lib.name",
            ),
        )
    }

    private fun extractAndBind(library: BundledSqliteLibrary, tempDirectory: File) {
        // A path property that is already set wins, and nothing is extracted or loaded for that
        // library. The temp directory has still been created by the caller.
        if (System.getProperty(library.pathProperty) != null) {
            AppLogger.instance().debug("LinuxSqliteNativeIsolation") { alreadySetMessage(library) }
            return
        }

        val destination = File(tempDirectory, library.fileName)
        val resource = SqliteNativeIsolation::class.java.classLoader
            .getResourceAsStream(library.resourcePath)
        if (resource == null) {
            AppLogger.instance().warn("LinuxSqliteNativeIsolation") { missingResourceMessage(library) }
            return
        }

        resource.use { input ->
            java.nio.file.Files.copy(
                input,
                destination.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            )
        }
        destination.deleteOnExit()

        // The library is opened by absolute path, so JNA loads this exact copy. RTLD_NOW resolves
        // all symbols at load time, and RTLD_LOCAL keeps them out of the global scope used by
        // libraries loaded later.
        val loaded = NativeLibrary.getInstance(
            destination.absolutePath,
            mapOf(Library.OPTION_OPEN_FLAGS to (RTLD_NOW or RTLD_LOCAL)),
        )
        loadedLibraries += loaded
        // Both properties are set only after getInstance has returned, so a failed load leaves
        // them untouched.
        System.setProperty(library.pathProperty, tempDirectory.absolutePath)
        library.nameProperty?.let { System.setProperty(it, library.fileName) }
        AppLogger.instance().debug("LinuxSqliteNativeIsolation") { boundMessage(library) }
    }

    private fun unsupportedArchMessage(): String =
        "No bundled SQLite natives known for os.arch=${System.getProperty("os.arch")}"

    private fun alreadySetMessage(library: BundledSqliteLibrary): String =
        "${library.pathProperty} already set; leaving ${library.fileName} as configured"

    private fun missingResourceMessage(library: BundledSqliteLibrary): String =
        "Missing bundled SQLite native resource ${library.resourcePath}"

    private fun boundMessage(library: BundledSqliteLibrary): String =
        "Bound ${library.fileName} with RTLD_NOW|RTLD_LOCAL"

    /**
     * Because RTLD_LOCAL is 0, the combined open flags equal RTLD_NOW alone (0x2).
     */
    private const val RTLD_NOW = 0x2
    private const val RTLD_LOCAL = 0x0

    /** Keep the loaded libraries strongly reachable so their handles are not released. */
    private val loadedLibraries = mutableListOf<NativeLibrary>()

    /**
     * A null nameProperty means only the directory property is set for that library, as for the
     * Room driver entry.
     */
    data class BundledSqliteLibrary(
        val resourcePath: String,
        val fileName: String,
        val pathProperty: String,
        val nameProperty: String?,
    )
}
