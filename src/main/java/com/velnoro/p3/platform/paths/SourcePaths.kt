package com.velnoro.p3.platform.paths

import java.io.File

/** The root folders of file sources: whether they are there, and how they are shown. */
object SourcePaths {
    /** Whether the folder (or drive) is mounted and readable now. */
    fun isAvailable(rootPath: String): Boolean =
        rootPath.isNotBlank() && runCatching { File(rootPath).let { it.exists() && it.canRead() } }.getOrDefault(false)

    /** The path with the user's home folder shown as `~`. */
    fun displayPath(rootPath: String): String {
        val home = System.getProperty("user.home").orEmpty().trimEnd('/', '\\')
        return if (home.isNotEmpty() && (rootPath == home || rootPath.startsWith("$home/") || rootPath.startsWith("$home\\"))) {
            "~" + rootPath.removePrefix(home)
        } else {
            rootPath
        }
    }

    /** The folder to open in the file manager: the root itself, or a file root's folder; null when gone. */
    fun openableFolder(rootPath: String): String? {
        if (rootPath.isBlank()) return null
        val root = File(rootPath)
        val folder = if (root.isFile) root.absoluteFile.parentFile else root
        return folder?.takeIf { it.isDirectory }?.path
    }
}
