package com.velnoro.tangle.platform

import com.velnoro.p3.logging.AppLogger
import java.io.File
import java.net.URI

/**
 * Configures native-library resolution inside the Mac App Store app bundle.
 *
 * On macOS App Store builds, points the SQLite, skiko and JNA loaders and
 * `java.library.path` at the bundle's `Frameworks` directory, which sits next to the
 * directory holding the running code (`Contents/app/` -> `Contents/Frameworks/`).
 *
 * Must run before any native library is loaded. Everywhere else every call is a no-op.
 */
object MacAppStoreBootstrap {

    /** Run the early-boot library-path configuration for any supported Mac App Store build. */
    fun configureAppStoreLibraries() {
        // The whole body is guarded so that a failure in this early boot step is only logged and
        // never stops startup.
        try {
            if (OperatingSystem.current() != OperatingSystem.MACOS) return
            if (!usesAppStoreBundle()) return
            val frameworks = frameworksDir() ?: return
            // Without a real Frameworks directory no properties are changed.
            if (!frameworks.isDirectory) return
            exportLibraryPaths(frameworks.absolutePath)
        } catch (t: Throwable) {
            AppLogger.instance().warn(
                tag = "MacAppStoreNativeLibraryBootstrap",
                message = { configErrorMessage(t) },
            )
        }
    }

    fun usesAppStoreBundle(): Boolean {
        return AppStoreDetector.isAppStoreBuild()
    }

    /**
     * Resolves to a sibling "Frameworks" of the code directory's parent, for example
     * Contents/app/x.jar gives Contents/Frameworks.
     */
    fun frameworksDir(): File? = codeLocationDir()?.parentFile?.resolve("Frameworks")

    fun exportLibraryPaths(frameworksPath: String) {
        // Point the SQLite loaders at the bundle directory.
        System.setProperty("androidx.sqlite.driver.bundled.path", frameworksPath)
        System.setProperty("org.sqlite.lib.path", frameworksPath)
        System.setProperty("org.sqlite.lib.name", "libsqlitejdbc.dylib")
        // Steer skiko's self-managed load to the bundle copy.
        System.setProperty("skiko.library.path", frameworksPath)
        // Stops JNA from unpacking its native library from the jar and from taking a system copy,
        // so only the bundle copy is used.
        System.setProperty("jna.nounpack", "true")
        System.setProperty("jna.nosys", "true")
        System.setProperty("jna.boot.library.path", frameworksPath)
        System.setProperty("jna.library.path", frameworksPath)

        prependLibraryPath(frameworksPath)
    }

    fun codeLocationDir(): File? {
        val source = MacAppStoreBootstrap::class.java.protectionDomain?.codeSource?.location
            ?: return null
        val uri = source.toURI()
        // A "jar:file:/a/b.jar!/" URL is cut at "!" to get the jar file itself.
        val file = when (uri.scheme) {
            "jar" -> File(URI(uri.schemeSpecificPart.substringBefore("!")))
            "file" -> File(uri)
            else -> File(uri.path)
        }
        // Null when the location has no parent.
        return file.parentFile
    }

    private fun prependLibraryPath(path: String) {
        val existing = System.getProperty("java.library.path").orEmpty()
        System.setProperty(
            "java.library.path",
            if (existing.isBlank()) path else "$path${File.pathSeparator}$existing",
        )
    }

    private fun configErrorMessage(t: Throwable): String =
        "Failed to configure App Store native libraries: ${t.message}"
}
