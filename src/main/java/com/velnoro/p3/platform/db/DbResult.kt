package com.velnoro.p3.platform.db

import com.velnoro.p3.data.file.DesktopFileDialogs
import com.velnoro.p3.data.file.PickResult
import com.velnoro.p3.data.file.checkDatabaseFile
import java.io.File

/** How looking for a library database in a place the user chose ended. */
sealed interface DbResult {
    data object Idle : DbResult

    /** The folder that holds the database. */
    data class Success(val folder: String) : DbResult {
        fun value(): String = folder
    }

    data class Failure(val message: String) : DbResult
}

/** The folder of the library database at [path] (the database file or the folder holding it). */
fun resolveDatabaseFolder(path: String): DbResult {
    val file = File(path).let { if (it.isDirectory) File(it, com.velnoro.p3.data.room.DatabaseLocation.DATABASE_FILE_NAME) else it }
    return when (val check = checkDatabaseFile(file)) {
        is PickResult.Picked -> DbResult.Success(File(check.path).parent.orEmpty())
        is PickResult.Error -> DbResult.Failure(check.message)
        PickResult.Cancelled -> DbResult.Idle
    }
}

/** Whether a file is a library database. */
object DatabaseFileChecks {
    fun isValid(path: String): Boolean = checkDatabaseFile(File(path)) is PickResult.Picked
}

/** Asks the user for a library database file. */
object DatabaseFolderResolver {
    /** The chosen file, starting in [initialDir]; blank when cancelled. */
    suspend fun resolve(initialDir: String?): String =
        DesktopFileDialogs.openFile("Choose a library database", initialDir).orEmpty()
}
