package com.velnoro.p3.platform.backup

import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.PreferencesRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.platform.files.latestVersion
import com.velnoro.p3.platform.files.listFilePaths
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class BackupServiceTest {
    @Test
    fun theShutdownBackupCopiesTheLibraryAndKeepsTheNewestCopies() = runBlocking {
        val folder = Files.createTempDirectory("backup").toFile()
        val database = LibraryDatabase(File(folder, "tangle.db"))
        database.executeScript("CREATE TABLE probe (name TEXT)")
        database.execute("INSERT INTO probe (name) VALUES (?)", "kept")
        val service = BackupService(PreferencesRepositoryImpl(PreferenceFile(File(folder, "prefs.json"))), database)

        // As Main's shutdown calls it: no folder opened, keep the newest two.
        val written = (1..3).map { service.createBackup(false, 2).file }

        val backups = File(folder, "backups")
        assertEquals(written.drop(1).reversed(), listFilePaths(backups.path))
        assertEquals(File(written.last()).name, latestVersion(backups.path))
        LibraryDatabase(File(written.last())).use { copy ->
            assertEquals(listOf("kept"), copy.query("SELECT name FROM probe") { it.getString(1) })
        }
        database.close()
    }
}
