package com.velnoro.p3.platform.rekordbox

import com.velnoro.p3.domain.PreferencesRepository
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Backs up the Rekordbox library before the app writes to it: the database files (*.db) of the
 * library folder are copied into a folder of their own under the backup folder (the preferences'
 * rekordboxBackupPath), and a restore copies them back.
 */
class RekordboxBackupService(private val preferences: PreferencesRepository) {
    private val backupFolder: File get() = File(preferences.rekordboxBackupPath())

    /** The backups, newest first. */
    suspend fun listBackups(): List<RekordboxBackup> = withContext(Dispatchers.IO) {
        backupFolder.listFiles { file -> file.isDirectory && File(file, CREATED_FILE).isFile }.orEmpty()
            .mapNotNull { folder ->
                val created = File(folder, CREATED_FILE).readText().trim().toLongOrNull() ?: return@mapNotNull null
                RekordboxBackup(name = "Backup of ${label(created)}", createdAtMillis = Instant.fromEpochMilliseconds(created), path = folder.path)
            }
            .sortedByDescending { it.createdAtMillis }
    }

    suspend fun createBackup(libraryPath: String): RekordboxBackup = withContext(Dispatchers.IO) {
        val files = databaseFiles(File(libraryPath))
        if (files.isEmpty()) throw IOException("No Rekordbox library in $libraryPath")
        val created = System.currentTimeMillis()
        val folder = File(backupFolder, "rekordbox-$created")
        if (!folder.mkdirs()) throw IOException("Couldn't create $folder")
        files.forEach { it.copyTo(File(folder, it.name), overwrite = true) }
        // Written last: a folder without it is an unfinished backup and is not listed.
        File(folder, CREATED_FILE).writeText(created.toString())
        RekordboxBackup(name = "Backup of ${label(created)}", createdAtMillis = Instant.fromEpochMilliseconds(created), path = folder.path)
    }

    suspend fun deleteBackup(backup: RekordboxBackup) {
        withContext(Dispatchers.IO) { File(backup.path).deleteRecursively() }
    }

    /** Puts the backup's database files back into the library folder [libraryPath]. */
    suspend fun restoreBackup(backup: RekordboxBackup, libraryPath: String) {
        withContext(Dispatchers.IO) {
            val files = databaseFiles(File(backup.path))
            if (files.isEmpty()) throw IOException("The backup ${backup.name} holds no library")
            val library = File(libraryPath)
            if (!library.isDirectory) throw IOException("No Rekordbox library folder at $libraryPath")
            files.forEach { it.copyTo(File(library, it.name), overwrite = true) }
        }
    }

    private fun databaseFiles(folder: File): List<File> =
        folder.listFiles { file -> file.isFile && file.extension == "db" }.orEmpty().toList()

    private fun label(millis: Long): String = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(millis))

    private companion object {
        const val CREATED_FILE = "created"
    }
}
