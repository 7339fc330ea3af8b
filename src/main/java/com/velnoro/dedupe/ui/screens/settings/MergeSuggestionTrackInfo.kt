/*
 * Holds one track's details already flattened for display: artists and sources as joined strings,
 * with the raw duration kept beside its formatted text.
 */
package com.velnoro.dedupe.ui.screens.settings

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class MergeSuggestionTrackInfo(
    val trackId: Long,
    val title: String,
    val artists: String,
    val durationDisplay: String?,
    val durationSeconds: Int?,
    val albumNames: List<String>,
    val releaseDateDisplay: String?,
    val bpm: Float?,
    val key: String?,
    val coverImage: ImageItem?,
    val sourcesDisplay: String,
    val sourceKinds: List<SourceKind>,
)
