package com.velnoro.p3.app.signals

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.migration.ReadMode
import kotlinx.coroutines.flow.Flow

/** Signals of the library database's own sync: its schema is brought up to date at start-up. */
class SyncSignals(private val database: LibraryDatabase) {
    /** [ReadMode.Current] once the schema sync has finished. */
    fun syncFinished(): Flow<ReadMode> = database.readMode
}
