package com.velnoro.p3.data.file

import java.io.File

/** The outcome of asking the user for an import file. */
sealed interface FileSelectionResult {
    data object Cancelled : FileSelectionResult

    data class FileSelectionError(val message: String) : FileSelectionResult

    /** [name] is the file's name without its extension, for naming the import. */
    data class FileSelected(val name: String, val path: String) : FileSelectionResult {
        fun name(): String = name
        fun path(): String = path
    }
}

/** Asks for a CSV export (such as a Spotify playlist export) and checks that it can be read. */
suspend fun chooseCsvFile(): FileSelectionResult {
    val path = DesktopFileDialogs.openFile("Choose a CSV file", null) { it.endsWith(".csv", ignoreCase = true) }
        ?: return FileSelectionResult.Cancelled
    val file = File(path)
    return when {
        !file.isFile -> FileSelectionResult.FileSelectionError("The file ${file.name} was not found.")
        !file.canRead() -> FileSelectionResult.FileSelectionError("The file ${file.name} can't be read.")
        !file.name.endsWith(".csv", ignoreCase = true) -> FileSelectionResult.FileSelectionError("${file.name} is not a CSV file.")
        else -> FileSelectionResult.FileSelected(name = file.nameWithoutExtension, path = file.absolutePath)
    }
}
