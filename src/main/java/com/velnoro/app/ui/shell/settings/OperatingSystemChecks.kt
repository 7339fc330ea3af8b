package com.velnoro.app.ui.shell.settings

import java.util.Locale

fun isWindows(): Boolean {
    // Lowercasing with Locale.ROOT keeps the match stable under locales whose case rules differ,
    // such as Turkish.
    return System.getProperty("os.name").lowercase(Locale.ROOT).contains("win")
}

fun isLinux(): Boolean {
    val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
    // Android reports a Linux kernel, so it is excluded explicitly
    return osName.contains("linux") && !osName.contains("android")
}
