package com.velnoro.p3.platform.restore

import com.velnoro.p3.data.room.LibraryDatabase
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class RestoreRepositoryTest {
    @Test
    fun aFileThatIsNotALibraryBackupIsRefusedAndTheLibraryStaysAsItWas() = runBlocking {
        val folder = Files.createTempDirectory("restore").toFile()
        val database = LibraryDatabase(File(folder, "tangle.db"))
        try {
            database.execute("INSERT INTO tracks (title) VALUES (?)", "Kept")
            val restore = RestoreRepository(database)
            fun sqlite(name: String, vararg statements: String) = File(folder, name).also { file ->
                DriverManager.getConnection("jdbc:sqlite:${file.path}").use { c -> statements.forEach { c.createStatement().use { s -> s.execute(it) } } }
            }

            val text = File(folder, "notes.db").apply { writeText("not a database") }
            val newer = sqlite("newer.db", "CREATE TABLE tracks (id INTEGER PRIMARY KEY, title TEXT)", "PRAGMA user_version = 99")
            val other = sqlite("other.db", "CREATE TABLE recipes (id INTEGER PRIMARY KEY)")

            assertEquals(RestoreFailure.WrongFileType, (restore.restoreFrom(text.path) as RestoreResult.Failed).reason)
            assertEquals(RestoreFailure.IncompatibleVersion, (restore.restoreFrom(newer.path) as RestoreResult.Failed).reason)
            assertEquals(RestoreFailure.InvalidBackup, (restore.restoreFrom(other.path) as RestoreResult.Failed).reason)
            assertEquals(RestoreFailure.FileNotFound, (restore.restoreFrom(File(folder, "gone.db").path) as RestoreResult.Failed).reason)
            assertEquals(listOf("Kept"), database.query("SELECT title FROM tracks") { it.getString(1) })
        } finally {
            database.close()
            folder.deleteRecursively()
        }
    }
}
