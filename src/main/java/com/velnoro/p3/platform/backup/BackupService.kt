package com.velnoro.p3.platform.backup

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.versions.FileVersions
import java.awt.Desktop
import java.io.File
import java.time.LocalDateTime

/**
 * Backs up the library database: a consistent copy of the open database (SQLite's `VACUUM INTO`)
 * in the backup folder, named by [FileVersions], keeping only the newest copies.
 */
class BackupService(
    private val preferences: PreferencesRepository,
    private val database: LibraryDatabase,
) {
    /** The backup just written. */
    data class BackupInfo(val file: String)

    /**
     * Writes a backup and deletes all but the newest [keepCount] (none when [keepCount] is 0 or
     * less). With [openAfterWrite] the folder holding it is opened in the file manager.
     */
    suspend fun createBackup(
        openAfterWrite: Boolean = false,
        keepCount: Int = preferences.getAutoBackupKeepCount(),
    ): BackupInfo = database.io {
        val folder = backupFolder(database.file.absoluteFile.parent.orEmpty(), preferences.backupFolder())
        folder.mkdirs()
        var time = LocalDateTime.now().withNano(0)
        // Two backups within one second get the next free second's name.
        while (File(folder, FileVersions.fileNameFor(time)).exists()) time = time.plusSeconds(1)
        val target = File(folder, FileVersions.fileNameFor(time))
        database.execute("VACUUM INTO ?", target.path)
        if (keepCount > 0) prune(folder, keepCount)
        if (openAfterWrite) openFolder(folder)
        BackupInfo(target.path)
    }

    private fun prune(folder: File, keepCount: Int) {
        folder.listFiles().orEmpty()
            .filter(File::isFile)
            .mapNotNull { file -> FileVersions.parseEntry(file.name)?.let { it to file } }
            .sortedByDescending { it.first }
            .drop(keepCount)
            .forEach { (_, file) -> file.delete() }
    }

    private fun openFolder(folder: File) {
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(folder)
            }
        }
    }

    companion object {
        /** The chosen backup folder, or `backups` beside the database when none is chosen. */
        fun backupFolder(dbFolderPath: String, configured: String?): File =
            configured?.takeIf { it.isNotBlank() }?.let(::File) ?: File(dbFolderPath, "backups")
    }
}
