package com.velnoro.player.ui.components

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

// Returns "Tangle on <hostname>", or "Tangle" when no hostname is found. Computed once per process.
private val labelLazy = lazy(::detectLabel)

internal fun getHostLabel(): String = labelLazy.value

private fun detectLabel(): String {
    val os = System.getProperty("os.name")?.lowercase().orEmpty()
    val host = when {
        os.contains("mac") -> runCatching {
            // Ask macOS for its ComputerName.
            val proc = ProcessBuilder("scutil", "--get", "ComputerName")
                .redirectErrorStream(true).start()
            // If scutil is still running after two seconds, exitValue below throws, and
            // runCatching turns that into null.
            proc.waitFor(2, TimeUnit.SECONDS)
            val text = proc.inputStream.bufferedReader().readText().trim()
            if (proc.exitValue() == 0) text else null
        }.getOrNull()

        os.contains("win") -> System.getenv("COMPUTERNAME")

        else -> System.getenv("HOSTNAME")
            ?: runCatching {
                // Read only when HOSTNAME is unset; a missing or unreadable file gives null.
                Files.readString(Path.of("/etc/hostname")).trim()
            }.getOrNull()
    }
    return if (host.isNullOrBlank()) "Tangle" else "Tangle on $host"
}

/** The line under this player in the Spotify Connect list: the name it plays under there. */
fun thisDeviceSubtitle(): String = getHostLabel()

/** A Spotify Connect device's name as the list shows it; an unnamed one as "Unknown device". */
fun displayNameFor(name: String): String = name.ifBlank { "Unknown device" }
