package com.velnoro.p3.platform.rekordbox

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the folder the user chose as the Rekordbox library. */
interface RekordboxConnector {
    suspend fun connect(path: String): RekordboxLibrary
}

/**
 * A folder is a Rekordbox library when it holds the library's database (master.db) or its XML
 * export (rekordbox.xml); the app reads the XML export (see RekordboxLoader).
 */
class DefaultRekordboxConnector : RekordboxConnector {
    override suspend fun connect(path: String): RekordboxLibrary = withContext(Dispatchers.IO) {
        // A file picked in the library folder (its XML export or database) stands for the folder.
        val folder = File(path).let { if (it.isFile) it.absoluteFile.parentFile else it }
        when {
            !folder.isDirectory -> RekordboxLibrary.ConnectResultFailed(path, "This folder can’t be found.")
            File(folder, RekordboxLoader.XML_EXPORT).isFile || File(folder, "master.db").isFile -> RekordboxLibrary.ConnectResultConnected(folder.path)
            else -> RekordboxLibrary.ConnectResultFailed(path, "No Rekordbox library in this folder.")
        }
    }
}
