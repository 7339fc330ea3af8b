/*
 * Private holder that forwards dropped-file entries unchanged to the SourcesViewModel's
 * importDroppedEntries, suspending until that call returns.
 */
package com.velnoro.app

import com.velnoro.app.ui.screens.sources.DroppedFileImportEntry
import com.velnoro.app.ui.screens.sources.SourcesViewModel

private class ImportDroppedEntriesRef(private val receiver: SourcesViewModel) {
    suspend fun importDroppedEntries(entries: List<DroppedFileImportEntry>) {
        receiver.importDroppedEntries(entries)
    }
}
