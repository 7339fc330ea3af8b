package com.velnoro.p3.domain.session

import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import kotlinx.coroutines.flow.first

typealias OnboardingStatus = com.velnoro.p3.domain.status.OnboardingStatus

/**
 * How far this user's first run has come, read from the sources they connected: no source yet
 * (Idle), sources that have not finished a sync yet (Pending), or a source that has, so the library
 * is ready (Ready). The library's own Tangle source doesn't count.
 */
class SessionStore(private val sources: SourceRepository) {
    suspend fun load(): OnboardingStatus {
        val connected = sources.observeAll().first().filter { it.source.type != SourceType.Tangle }
        return when {
            connected.isEmpty() -> OnboardingStatus.Idle
            connected.any { it.lastSuccessfulSyncAt != null } -> OnboardingStatus.Ready
            else -> OnboardingStatus.Pending
        }
    }
}
