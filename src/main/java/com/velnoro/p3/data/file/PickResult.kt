package com.velnoro.p3.data.file

import java.io.File

/** Why a picked database file can't be used. */
enum class DbFilePickFailure {
    PermissionDenied,
    NotFound,
    Unreadable,
    InvalidFile,
    CopyFailed,
}

/** The outcome of asking the user for a library database file. */
sealed interface PickResult {
    data object Cancelled : PickResult

    data class Picked(val path: String) : PickResult

    data class Error(val failure: DbFilePickFailure, val message: String, val cause: Throwable? = null) : PickResult
}

/** Asks for a library database (or a backup of one) and checks that it is an SQLite file. */
suspend fun pickDatabaseFile(): PickResult {
    val path = DesktopFileDialogs.openFile("Choose a library database", null) { name ->
        DATABASE_EXTENSIONS.any { name.endsWith(it, ignoreCase = true) }
    } ?: return PickResult.Cancelled
    return checkDatabaseFile(File(path))
}

internal fun checkDatabaseFile(file: File): PickResult {
    if (!file.isFile) return PickResult.Error(DbFilePickFailure.NotFound, "${file.path} was not found.")
    if (!file.canRead()) return PickResult.Error(DbFilePickFailure.PermissionDenied, "${file.path} can't be opened.")
    val header = try {
        file.inputStream().use { it.readNBytes(SQLITE_HEADER.size) }
    } catch (e: Exception) {
        return PickResult.Error(DbFilePickFailure.Unreadable, "${file.path} can't be read.", e)
    }
    if (!header.contentEquals(SQLITE_HEADER)) {
        return PickResult.Error(DbFilePickFailure.InvalidFile, "${file.name} is not a library database.")
    }
    return PickResult.Picked(file.absolutePath)
}

private val DATABASE_EXTENSIONS = listOf(".db", ".sqlite", ".sqlite3", ".bak")
private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
