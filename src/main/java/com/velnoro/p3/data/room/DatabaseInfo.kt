package com.velnoro.p3.data.room

import java.io.File
import java.util.Locale

/** Where the library database lives, for the settings page. */
data class DatabaseInfo(
    val dbPath: String,
    val dbFolderPath: String,
    /** Null while the file does not exist yet. */
    val lastModifiedEpochMillis: Long?,
)

/**
 * The program's data folder and the library database in it. The system property
 * [DATA_DIR_PROPERTY] (or the TANGLE_DATA_DIR environment variable) points it elsewhere; tests use
 * a temporary folder that way. Otherwise macOS uses `~/Library/Application Support/Tangle`,
 * Windows `%APPDATA%\Tangle`, and other platforms the XDG data folder.
 */
object DatabaseLocation {
    const val DATA_DIR_PROPERTY = "tangle.dataDir"
    const val DATABASE_FILE_NAME = "tangle.db"

    fun dataFolder(
        os: String = System.getProperty("os.name").orEmpty(),
        home: String = System.getProperty("user.home").orEmpty(),
        env: (String) -> String? = System::getenv,
    ): File {
        (System.getProperty(DATA_DIR_PROPERTY) ?: env("TANGLE_DATA_DIR"))
            ?.takeIf(String::isNotBlank)
            ?.let { return File(it) }
        val osLower = os.lowercase(Locale.ROOT)
        val base = when {
            osLower.contains("mac") || osLower.contains("darwin") -> File(home, "Library/Application Support")
            osLower.contains("win") -> env("APPDATA")?.takeIf(String::isNotBlank)?.let(::File)
                ?: File(home, "AppData/Roaming")
            else -> env("XDG_DATA_HOME")?.takeIf(String::isNotBlank)?.let(::File)
                ?: File(home, ".local/share")
        }
        return File(base, "Tangle")
    }

    fun databaseFile(): File = File(dataFolder(), DATABASE_FILE_NAME)
}

/** Path, folder and last change of the library database file. */
fun readDatabaseInfo(): DatabaseInfo {
    val file = DatabaseLocation.databaseFile().absoluteFile
    return DatabaseInfo(
        dbPath = file.path,
        dbFolderPath = file.parentFile?.path.orEmpty(),
        lastModifiedEpochMillis = file.takeIf(File::exists)?.lastModified(),
    )
}

fun getDatabaseInfo(): DatabaseInfo = readDatabaseInfo()
