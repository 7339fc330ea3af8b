package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.domain.core.Source
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest

/**
 * Builds a Flow of the live [FileMetadata] for [source]: every value of
 * [tick] triggers a fresh [getVersion] call (cancelling any call still
 * running), and repeated equal results are dropped.
 *
 * @param source The source to query. `null` short-circuits to a single `null`.
 * @param tick A Flow whose emissions drive a re-read.
 * @param getVersion Suspending accessor that returns the version row for a source.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun versionFlowFor(
    source: Source?,
    tick: Flow<Long>,
    getVersion: suspend (Source) -> FileMetadata?,
): Flow<FileMetadata?> {
    // Without a source there is nothing to poll, so tick is ignored and the flow emits one null
    // and completes.
    if (source == null) return kotlinx.coroutines.flow.flowOf(null)
    // mapLatest drops a read still running when a new tick arrives, so only the newest result is
    // emitted; distinctUntilChanged then uses equals on FileMetadata to skip unchanged rows.
    return tick
        .mapLatest { getVersion(source) }
        .distinctUntilChanged()
}
