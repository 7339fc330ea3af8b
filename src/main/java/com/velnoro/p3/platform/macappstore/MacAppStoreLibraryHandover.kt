package com.velnoro.p3.platform.macappstore

import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.logging.AppLogger
import com.velnoro.tangle.platform.AppStoreDetector
import java.io.File

/**
 * Brings the library of the direct-download build into a Mac App Store build: that build runs
 * sandboxed, with its data folder inside its container, so on its first start the direct build's
 * database is copied in. Runs before DI opens the database; everywhere else it does nothing.
 */
object MacAppStoreLibraryHandover {
    /** True once this start copied a library in. */
    @Volatile
    var handedOver: Boolean = false
        private set

    fun runIfNeeded() {
        if (!AppStoreDetector.isAppStoreBuild()) return
        val target = DatabaseLocation.databaseFile()
        if (target.exists()) return
        val userName = System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: return
        // The direct build keeps its data under the user's own home, outside the container.
        val source = File("/Users/$userName/Library/Application Support/Tangle", DatabaseLocation.DATABASE_FILE_NAME)
        if (!source.isFile) return
        runCatching {
            target.parentFile?.mkdirs()
            source.copyTo(target)
            handedOver = true
        }.onFailure { error ->
            target.delete()
            AppLogger.instance.warn("MacAppStoreLibraryHandover", error) { "Could not copy the library: ${error.message}" }
        }
    }
}
