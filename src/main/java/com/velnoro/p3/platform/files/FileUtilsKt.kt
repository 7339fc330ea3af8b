/*
 * Helpers that wrap java.io.File queries so that any thrown error becomes an empty or null result.
 * The two directory scans keep only regular files whose names FileVersions.parseEntry accepts, and
 * they rank those files by the parsed entry.
 */
package com.velnoro.p3.platform.files

import com.velnoro.p3.platform.versions.FileVersions
import java.io.File

/**
 * Any Throwable, not only I/O errors, falls back to an empty name.
 */
fun fileNameOf(path: String): String = try {
    File(path).name
} catch (_: Throwable) {
    ""
}

fun normalizePath(path: String): String = path

fun fileExists(path: String): Boolean = try {
    File(path).exists()
} catch (_: Throwable) {
    false
}

fun listFilePaths(directory: String): List<String> {
    // A blank directory returns an empty list before the file system is touched.
    if (directory.isBlank()) return emptyList()
    return try {
        val root = File(directory)
        // listFiles can return null on an I/O error, and each ?. step then falls through to
        // emptyList. The result holds absolute paths, from the greatest parsed entry down.
        root.takeIf { it.exists() && it.isDirectory }
            ?.listFiles()
            ?.asSequence()
            ?.filter(::isPlainFile)
            ?.mapNotNull(::toVersionPair)
            ?.sortedByDescending { it.first }
            ?.map(Pair<FileVersions.BackupEntry, String>::second)
            ?.toList()
            ?: emptyList()
    } catch (_: Throwable) {
        emptyList()
    }
}

fun normalizeOrNull(path: String): String? = path

fun latestVersion(directory: String): String? {
    if (directory.isBlank()) return null
    return try {
        val dir = File(directory)
        // A missing path or a non-directory yields null rather than an empty result.
        if (!dir.exists() || !dir.isDirectory) return null
        // The greatest parsed entry wins, and the result is null when no file name parses.
        dir.listFiles()
            ?.asSequence()
            ?.filter(::isRegularFile)
            ?.mapNotNull(::parseVersion)
            ?.maxOrNull()
            ?.path()
    } catch (_: Throwable) {
        null
    }
}

private fun isPlainFile(file: File): Boolean = file.isFile

private fun toVersionPair(file: File): Pair<FileVersions.BackupEntry, String>? {
    val parsed = FileVersions.parseEntry(file.name) ?: return null
    return parsed to file.absolutePath
}

private fun isRegularFile(file: File): Boolean = file.isFile

private fun parseVersion(file: File): FileVersions.BackupEntry? =
    FileVersions.parseEntry(file.name)
