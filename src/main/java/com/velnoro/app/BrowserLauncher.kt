package com.velnoro.app

import com.velnoro.p3.logging.AppLogger
import java.awt.Desktop
import java.io.File
import java.net.URI

/**
 * Opens web pages, folders and files with the desktop's own handlers: java.awt.Desktop where it
 * supports the action, else the platform's opener (xdg-open, open, explorer).
 */
object BrowserLauncher {

    @Volatile
    private var failed = false

    @Volatile
    private var lastUrl: String? = null

    /** Opens [url] in the browser; a failure is logged and remembered for [hasFailed]. */
    fun open(url: String) {
        lastUrl = url
        failed = !runCatching {
            if (desktopSupports(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url.trim()))
                true
            } else {
                runOpener(url.trim())
            }
        }.onFailure { e ->
            AppLogger.get().warn("BrowserLauncher") { "Failed to open $url: ${e.message}" }
        }.getOrDefault(false)
    }

    fun openUrl(url: String) = open(url)

    /** Opens only http and https addresses; anything else is ignored. */
    fun openHttpUrl(url: String) {
        val scheme = runCatching { URI(url.trim()).scheme?.lowercase() }.getOrNull()
        if (scheme == "http" || scheme == "https") open(url)
    }

    fun lastUrl(): String? = lastUrl

    fun setLastUrl(url: String?) {
        lastUrl = url
    }

    /** Whether the last open failed. */
    fun hasFailed(): Boolean = failed

    fun clearError() {
        failed = false
    }

    /** No trial is offered from here. */
    fun isTrialEnabled(): Boolean = false

    /** Whether this desktop can open folders at all. */
    fun canOpen(): Boolean = desktopSupports(Desktop.Action.OPEN) || openerCommand() != null

    fun folderExists(path: String): Boolean = path.isNotBlank() && File(path).isDirectory

    fun openFolder(path: String) {
        val folder = File(path)
        failed = !runCatching {
            if (desktopSupports(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(folder)
                true
            } else {
                runOpener(folder.absolutePath)
            }
        }.onFailure { e ->
            AppLogger.get().warn("BrowserLauncher") { "Failed to open folder $path: ${e.message}" }
        }.getOrDefault(false)
    }

    /** Shows the file in its folder: selected where the desktop can, else the folder is opened. */
    fun revealFile(path: String) {
        val file = File(path)
        if (desktopSupports(Desktop.Action.BROWSE_FILE_DIR)) {
            runCatching { Desktop.getDesktop().browseFileDirectory(file) }
                .onSuccess { return }
        }
        file.parentFile?.let { openFolder(it.absolutePath) }
    }

    private fun desktopSupports(action: Desktop.Action): Boolean =
        Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)

    private fun openerCommand(): String? {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("win") -> "explorer"
            os.contains("mac") -> "open"
            File("/usr/bin/xdg-open").canExecute() -> "xdg-open"
            else -> null
        }
    }

    private fun runOpener(target: String): Boolean {
        val command = openerCommand() ?: return false
        ProcessBuilder(command, target).redirectErrorStream(true).start()
        return true
    }
}

/** The folder opener of the sources screens: the same launcher. */
typealias Launcher = BrowserLauncher

/** Opens an external address in the browser. */
fun openUrlInBrowser(url: String) = BrowserLauncher.open(url)

fun openInBrowser(url: String) = BrowserLauncher.open(url)
