/*
 * Wraps a database-file selection as a no-argument function. Invoking the object and calling
 * changeLocation do the same thing: both hand the scope, both selection callbacks and the folder,
 * path and last-modified state holders to SettingsDatabasePage.selectDatabaseFile.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LibraryLocationChanger(
    private val scope: CoroutineScope,
    private val onFolderSelected: (String) -> Unit,
    private val onFileSelected: (String) -> Unit,
    private val dbFolderPath: MutableState<String>,
    private val dbPath: MutableState<String>,
    private val lastModified: MutableState<String?>,
) : () -> Unit {
    fun changeLocation() {
        SettingsDatabasePage.selectDatabaseFile(
            scope = scope,
            onFolderSelected = onFolderSelected,
            onFileSelected = onFileSelected,
            dbFolderPath = dbFolderPath,
            dbPath = dbPath,
            lastModified = lastModified,
        )
    }

    override fun invoke(): Unit = changeLocation()
}
