package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.SyncTasks

internal suspend fun syncAll(onSync: suspend () -> Unit, onDone: () -> Unit) {
    SyncTasks.sync(onSync = onSync, onDone = onDone)
}

/**
 * An explicit source wins; otherwise the first stored source of the type is used, disabled ones
 * included, and null when none exist.
 */
internal suspend fun SourceRepository.findSource(
    type: SourceType,
    source: Source?,
): Source? {
    if (source != null) return source

    return getByTypeIncludingDisabled(type).firstOrNull()?.source
}
