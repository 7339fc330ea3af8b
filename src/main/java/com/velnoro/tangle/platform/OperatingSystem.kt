package com.velnoro.tangle.platform

import java.util.Locale

/** The desktop system the program runs on, read from `os.name`. */
enum class OperatingSystem {
    MACOS,
    WINDOWS,
    LINUX,
    OTHER;

    companion object {
        fun current(): OperatingSystem = fromName(System.getProperty("os.name").orEmpty())

        fun fromName(osName: String): OperatingSystem {
            val name = osName.lowercase(Locale.ROOT)
            return when {
                name.contains("mac") || name.contains("darwin") -> MACOS
                name.contains("win") -> WINDOWS
                name.contains("linux") -> LINUX
                else -> OTHER
            }
        }
    }
}
