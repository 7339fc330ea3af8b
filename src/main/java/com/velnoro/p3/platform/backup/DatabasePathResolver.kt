package com.velnoro.p3.platform.backup

import java.io.File

/** Where the backups of the library database go, as the settings show it. */
object DatabasePathResolver {
    /** The chosen backup folder, or `backups` beside the database in [dbFolderPath]. */
    fun resolve(dbFolderPath: String, configured: String?): String =
        BackupService.backupFolder(dbFolderPath, configured).path

    fun backupFolderPath(dbFolderPath: String, configured: String?): String = resolve(dbFolderPath, configured)

    /** Whether [path] is the default backup folder of the database in [dbFolderPath]. */
    fun isSame(dbFolderPath: String, path: String): Boolean =
        File(resolve(dbFolderPath, null)).absoluteFile.normalize() == File(path).absoluteFile.normalize()
}
