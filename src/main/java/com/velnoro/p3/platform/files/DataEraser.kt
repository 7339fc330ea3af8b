package com.velnoro.p3.platform.files

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.backup.BackupService
import java.io.File

/**
 * Deletes the user's data: every table of the library database and the other files of the data
 * folder, and with includeBackups the backup folder too.
 */
class DataEraser(
    private val preferences: PreferencesRepository,
    private val database: LibraryDatabase,
) {
    fun erase(includeBackups: Boolean) {
        val dataFolder = database.file.absoluteFile.parentFile ?: return
        val backups = BackupService.backupFolder(dataFolder.path, preferences.backupFolder()).absoluteFile
        val tables = database.query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'",
        ) { it.getString(1) }
        database.transaction {
            // Foreign keys are checked at commit, when every table is empty.
            database.execute("PRAGMA defer_foreign_keys = ON")
            tables.forEach { table -> database.execute("DELETE FROM \"${table.replace("\"", "\"\"")}\"") }
        }
        database.invalidate(*tables.toTypedArray())
        // The open database file (and its journal) stays: its tables are empty now.
        dataFolder.listFiles().orEmpty()
            .filterNot { it.name.startsWith(database.file.name) || it.absoluteFile == backups }
            .forEach { it.deleteRecursively() }
        if (includeBackups) backups.deleteRecursively()
    }
}
