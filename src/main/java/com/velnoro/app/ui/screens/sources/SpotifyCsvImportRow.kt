/*
 * Pairs one Spotify CSV source with its tags, track count and import status.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag

data class SpotifyCsvImportRow(
    val source: Source.SpotifyCsv,
    val lists: List<Tag>,
    val trackCount: Int,
    val progress: ImportStatus
)
