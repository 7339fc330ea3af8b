package com.velnoro.p3.platform.storage

import com.velnoro.p3.data.room.DatabaseInfo
import com.velnoro.p3.data.room.DatabaseLocation
import java.io.File

/** A library database looked for in a folder; [info] is null when the folder holds none. */
data class DatabaseLookupResult(val info: DatabaseInfo?) {
    companion object {
        fun find(folderPath: String): DatabaseLookupResult {
            val file = File(folderPath, DatabaseLocation.DATABASE_FILE_NAME).absoluteFile
            if (folderPath.isBlank() || !file.isFile) return DatabaseLookupResult(null)
            return DatabaseLookupResult(
                DatabaseInfo(
                    dbPath = file.path,
                    dbFolderPath = file.parentFile?.path.orEmpty(),
                    lastModifiedEpochMillis = file.lastModified(),
                ),
            )
        }
    }
}

object PlatformFiles {
    fun lookupDatabase(folderPath: String): DatabaseLookupResult = DatabaseLookupResult.find(folderPath)
}
