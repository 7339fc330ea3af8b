/*
 * Registers the packaged app as the handler for its tangle link scheme on Windows or Linux.
 * register picks the scheme from the variant. On Windows it then runs reg commands that write
 * per-user class keys. On Linux it writes a desktop entry and points xdg-mime at it, and other
 * systems are left alone. Any failure is logged as a warning rather than thrown, and nothing
 * happens when the launcher path property is absent or blank.
 */
package com.velnoro.tangle.platform

import com.velnoro.p3.logging.AppLogger
import java.io.File
import java.util.concurrent.TimeUnit

object UrlSchemeRegistrar {

    /**
     * Any non-blank variant maps to tangle-dev, whatever its value; only a blank one gives tangle.
     */
    fun schemeFor(variant: String): String =
        if (variant.isBlank()) "tangle" else "tangle-dev"

    fun getAppPath(): String? =
        System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }

    fun register(system: OperatingSystem, variant: String, logger: AppLogger = AppLogger.instance()) {
        // Without a launcher path there is no executable to point the scheme at, so it returns
        // quietly.
        val appPath = getAppPath() ?: return
        val scheme = schemeFor(variant)
        runCatching {
            when (system) {
                OperatingSystem.WINDOWS -> registryCommands(scheme, appPath).forEach(::runCommand)
                OperatingSystem.LINUX -> registerLinux(scheme, appPath)
                else -> Unit
            }
        }.onFailure { e ->
            logger.warn("AppLinkScheme") { "Could not register $scheme:// links: ${e.message}" }
        }
    }

    fun registryCommands(scheme: String, appPath: String): List<List<String>> {
        val classKey = "HKCU\\Software\\Classes\\$scheme"
        // Both the launcher path and %1, where Windows puts the clicked URL, are quoted so paths
        // and links with spaces stay one argument each.
        val command = "\"$appPath\" \"%1\""
        return listOf(
            listOf("reg", "add", classKey, "/ve", "/d", "URL:Tangle", "/f"),
            listOf("reg", "add", classKey, "/v", "URL Protocol", "/d", "", "/f"),
            listOf("reg", "add", "$classKey\\shell\\open\\command", "/ve", "/d", command, "/f")
        )
    }

    fun desktopFileName(scheme: String): String = "$scheme-url-handler.desktop"

    /**
     * Exec escapes double quotes in the path and ends with %u, which receives the link; the
     * trailing newline is part of the text compared in registerLinux.
     */
    fun desktopEntry(scheme: String, appPath: String): String =
        """
        [Desktop Entry]
        Type=Application
        Name=Tangle
        Exec="${appPath.replace("\"", "\\\"")}" %u
        NoDisplay=true
        Terminal=false
        MimeType=x-scheme-handler/$scheme;
        """.trimIndent() + "\n"

    private fun registerLinux(scheme: String, appPath: String) {
        val appsDir = File(
            System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                ?: "${System.getProperty("user.home")}/.local/share",
            "applications"
        )
        appsDir.mkdirs()
        val desktopFile = File(appsDir, desktopFileName(scheme))
        val entry = desktopEntry(scheme, appPath)
        // An identical existing file means registration already happened, so repeated launches
        // skip the rewrite and both commands.
        if (desktopFile.exists() && desktopFile.readText() == entry) return
        desktopFile.writeText(entry)
        runCommand(listOf("xdg-mime", "default", desktopFile.name, "x-scheme-handler/$scheme"))
        runCommand(listOf("update-desktop-database", appsDir.absolutePath))
    }

    private fun runCommand(args: List<String>) {
        val process = ProcessBuilder(args)
            .redirectErrorStream(true)
            .start()
        // Draining the merged output keeps a chatty process from stalling on a full pipe, and the
        // wait caps each command at 10 seconds.
        process.inputStream.readAllBytes()
        process.waitFor(10, TimeUnit.SECONDS)
    }
}
