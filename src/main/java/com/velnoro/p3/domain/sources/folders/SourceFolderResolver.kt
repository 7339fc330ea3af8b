package com.velnoro.p3.domain.sources.folders

import com.velnoro.p3.domain.core.Source

/** Which sources this machine's sync reads: its folders, a desktop program's library, a music service's lists. */
object SourceFolderResolver {
    /**
     * A source whose library the program's own sync reads from here: a folder, an export, a desktop
     * program's library, or a music service's lists through its API (each kind of source has its
     * SyncService in the engine). Only the library's own source is read by none.
     */
    fun isFolderBacked(source: Source): Boolean = source !is Source.Tangle

    /** Whether changes waiting for the source can be synced on a computer that reads it. */
    fun isPendingSyncable(source: Source): Boolean = isFolderBacked(source)
}
