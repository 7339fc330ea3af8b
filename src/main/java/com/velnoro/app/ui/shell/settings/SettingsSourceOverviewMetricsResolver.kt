/*
 * Builds the metrics for a source's overview status card inside composition. Stats-derived file
 * metadata is preferred over the fallback, and an explicit instant over the recorded last sync,
 * before createNavRow assembles the result.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.data.file.FileSelection
import com.velnoro.p3.data.file.toMetadata
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import org.koin.compose.koinInject
import kotlin.time.Instant

/**
 * Resolves overview-card metrics for a [Source]: file metadata from the source's stats
 * (else [fallbackFileMetadata]), plus last successful sync from [BackgroundSyncService.sourceInfoFlow]
 * when [instantOverride] is null and [source] is non-null.
 */
@Composable
fun rememberSettingsSourceOverviewMetrics(
    source: Source?,
    fallbackFileMetadata: FileMetadata?,
    fileSelectionForLegacyGroup: FileSelection?,
    tags: List<Tag>,
    instantOverride: Instant? = null,
): SourceOverviewStatusCardMetrics {
    val tagRepository = koinInject<TagRepository>()
    val backgroundSync = koinInject<BackgroundSyncService>()
    val sourceObserver = koinInject<SourceObserver>()
    val sourceInfos by backgroundSync.sourceInfoFlow().collectAsState()
    // The producer restarts whenever the source type or id changes. It starts at null, so the
    // fallback metadata shows until the first emission.
    val fileMetadataFromStats by produceState<FileMetadata?>(null, source?.type, source?.id) {
        // The flow is built by versionFlowFor from the source and an observer of the tick-interval
        // setting.
        versionFlowFor(source, sourceObserver.observe(SettingKeys.TickInterval.key())) {
            // A failed stats lookup maps to null, which again falls back to fallbackFileMetadata.
            tagRepository.getStats(it).getOrNull()?.toMetadata()
        }.collect { value = it }
    }
    // A non-null override wins even without a source. A null source otherwise yields no instant.
    val lastSuccessfulSyncInstant = instantOverride ?: source?.let { sourceInfos[it]?.lastSuccessfulSyncAt }
    val fileMetadata = fileMetadataFromStats ?: fallbackFileMetadata
    return createNavRow(
        fileMetadata,
        fileSelectionForLegacyGroup,
        tags,
        lastSuccessfulSyncInstant,
    )
}
