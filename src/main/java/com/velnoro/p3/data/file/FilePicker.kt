package com.velnoro.p3.data.file

import java.io.File

/** File choosers on the desktop's own dialog. */
object FilePicker {
    /** Lets the user locate a file, starting in the folder [startPath] names; blank when cancelled. */
    suspend fun pick(startPath: String): String =
        DesktopFileDialogs.openFile("Locate the file", startPath).orEmpty()

    /** A CSV export to import. */
    suspend fun pickFile(): FileSelectionResult = chooseCsvFile()
}

/** Starting folders for the pickers. */
object FilePathResolver {
    /**
     * The nearest existing folder for [path]: the path itself when it is a folder, else its closest
     * existing parent. Blank when no part of the path exists. A file: URI is read as its path.
     */
    fun resolve(path: String): String {
        if (path.isBlank()) return ""
        val plain = if (path.startsWith("file:")) runCatching { File(java.net.URI(path)).path }.getOrDefault(path) else path
        var current: File? = File(plain).absoluteFile
        while (current != null && !current.isDirectory) current = current.parentFile
        return current?.path.orEmpty()
    }
}

/** A file, starting in [initialDir]; blank when cancelled. */
suspend fun pickFile(initialDir: String?): String =
    DesktopFileDialogs.openFile("Choose a file", initialDir).orEmpty()
