package com.velnoro.p3.platform.restore

import com.velnoro.p3.data.file.DbFilePickFailure
import com.velnoro.p3.data.file.PickResult
import com.velnoro.p3.data.file.checkDatabaseFile
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import java.io.File
import java.sql.DriverManager

/**
 * Restores the library from a backup (or another library database): the open database's tables
 * take the backup's rows, all in one transaction, and every observer reads them afresh. The
 * settings file is left as it is.
 */
class RestoreRepository(private val database: LibraryDatabase) {

    suspend fun restoreFromBackup(path: String): RestoreResult = restoreFrom(path)

    suspend fun restore(path: String): RestoreResult = restoreFrom(path)

    suspend fun restoreFrom(path: String): RestoreResult = database.io {
        val file = File(path)
        when (val check = checkDatabaseFile(file)) {
            is PickResult.Error -> return@io RestoreResult.Failed(failureOf(check.failure), check.message, check.cause)
            else -> Unit
        }
        val backupTables = try {
            readTables(file)
        } catch (e: Exception) {
            return@io RestoreResult.Failed(RestoreFailure.ReadError, "${file.name} can't be read.", e)
        }
        if (backupTables.version > LibrarySchema.VERSION) {
            return@io RestoreResult.Failed(RestoreFailure.IncompatibleVersion, "${file.name} is from a newer version of Tangle.")
        }
        val tables = database.query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'",
        ) { it.getString(1) }
        if (tables.none { it in backupTables.columns }) {
            return@io RestoreResult.Failed(RestoreFailure.InvalidBackup, "${file.name} is not a Tangle backup.")
        }
        try {
            copyRows(file, tables, backupTables.columns)
        } catch (e: Exception) {
            return@io RestoreResult.Failed(RestoreFailure.DatabaseRestoreFailed, e.message, e)
        }
        database.invalidate(*tables.toTypedArray())
        RestoreResult.RestoreSuccess
    }

    private class BackupTables(val version: Int, val columns: Map<String, List<String>>)

    private fun readTables(file: File): BackupTables =
        DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").use { connection ->
            val version = connection.createStatement().use { s ->
                s.executeQuery("PRAGMA user_version").use { if (it.next()) it.getInt(1) else 0 }
            }
            val names = connection.createStatement().use { s ->
                s.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")
                    .use { rows -> buildList { while (rows.next()) add(rows.getString(1)) } }
            }
            BackupTables(version, names.associateWith { table -> columnsOf(connection, table) })
        }

    private fun columnsOf(connection: java.sql.Connection, table: String): List<String> =
        connection.prepareStatement("SELECT name FROM pragma_table_info(?)").use { s ->
            s.setString(1, table)
            s.executeQuery().use { rows -> buildList { while (rows.next()) add(rows.getString(1)) } }
        }

    // The backup is attached beside the library; its rows replace the library's table by table, in
    // the columns both share.
    private fun copyRows(file: File, tables: List<String>, backupColumns: Map<String, List<String>>) {
        database.execute("ATTACH DATABASE ? AS $SOURCE", file.absolutePath)
        try {
            database.transaction {
                database.execute("PRAGMA defer_foreign_keys = ON")
                tables.forEach { table ->
                    database.execute("DELETE FROM main.${quote(table)}")
                    val own = database.query("SELECT name FROM pragma_table_info(?)", table) { it.getString(1) }
                    val shared = own.filter { it in backupColumns[table].orEmpty() }
                    if (shared.isNotEmpty()) {
                        val columns = shared.joinToString(", ", transform = ::quote)
                        database.execute("INSERT INTO main.${quote(table)} ($columns) SELECT $columns FROM $SOURCE.${quote(table)}")
                    }
                }
            }
        } finally {
            database.execute("DETACH DATABASE $SOURCE")
        }
    }

    private fun quote(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

    private fun failureOf(failure: DbFilePickFailure): RestoreFailure = when (failure) {
        DbFilePickFailure.PermissionDenied -> RestoreFailure.PermissionDenied
        DbFilePickFailure.NotFound -> RestoreFailure.FileNotFound
        DbFilePickFailure.Unreadable -> RestoreFailure.ReadError
        DbFilePickFailure.InvalidFile -> RestoreFailure.WrongFileType
        DbFilePickFailure.CopyFailed -> RestoreFailure.CopyFailed
    }

    private companion object {
        const val SOURCE = "restore_source"
    }
}
