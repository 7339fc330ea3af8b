package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType

/**
 * Disables each source returned by getByType one at a time; does nothing when there are none.
 */
internal suspend fun disableSourcesOfType(repository: SourceRepository, type: SourceType) {
    for (info in repository.getByType(type)) {
        repository.disable(info.source.id)
    }
}

/** Disables the source of [type] ([source] when given); null when there is none or disabling failed. */
internal suspend fun disconnectSource(repository: SourceRepository, type: SourceType, source: Source?): Source? =
    findSource(repository, type, source)?.takeIf { repository.disable(it.id).isRight() }
