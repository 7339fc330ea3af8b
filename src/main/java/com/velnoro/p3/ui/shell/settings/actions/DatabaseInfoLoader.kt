/*
 * Each call delegates to getDatabaseInfo and returns its DatabaseInfo, and the class keeps no
 * state of its own.
 */
package com.velnoro.p3.ui.shell.settings.actions

import com.velnoro.p3.data.room.DatabaseInfo
import com.velnoro.p3.data.room.getDatabaseInfo
import kotlinx.coroutines.CoroutineScope

class DatabaseInfoLoader {
    suspend fun loadDatabaseInfo(
        scope: CoroutineScope,
    ): DatabaseInfo = getDatabaseInfo()
}
