/*
 * Wraps a backup-folder selection as a no-argument function, so it can be passed wherever a () ->
 * Unit handler is expected. Invoking the object and calling changeBackupsLocation do the same
 * thing: both forward the scope, path, repository and three state holders to
 * SettingsDatabasePage.selectBackupFolder.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.CoroutineScope

class BackupsLocationChanger(
    private val scope: CoroutineScope,
    private val path: String,
    private val repository: PreferencesRepository,
    private val backupLocation: MutableState<String>,
    private val backupFolder: MutableState<String?>,
    private val lastBackupTime: MutableState<String?>,
) : () -> Unit {
    fun changeBackupsLocation() {
        SettingsDatabasePage.selectBackupFolder(
            scope = scope,
            path = path,
            repository = repository,
            backupLocation = backupLocation,
            backupFolder = backupFolder,
            lastBackupTime = lastBackupTime,
        )
    }

    override fun invoke(): Unit = changeBackupsLocation()
}
