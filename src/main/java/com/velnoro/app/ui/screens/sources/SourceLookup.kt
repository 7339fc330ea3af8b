/*
 * syncAll runs onDone even when onSync throws or is cancelled. findSource returns the given source
 * or looks one up.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType

internal suspend fun syncAll(onSync: suspend () -> Unit, onDone: suspend () -> Unit) {
    try {
        onSync()
    } finally {
        onDone()
    }
}

internal suspend fun findSource(
    repository: SourceRepository,
    type: SourceType,
    source: Source?,
): Source? {
    if (source != null) return source

    // Disabled sources count too; returns null when the type has none.
    return repository.getByTypeIncludingDisabled(type).firstOrNull()?.source
}
