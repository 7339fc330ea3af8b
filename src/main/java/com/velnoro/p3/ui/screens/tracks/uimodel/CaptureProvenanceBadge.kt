package com.velnoro.p3.ui.screens.tracks.uimodel

import androidx.compose.runtime.Immutable

/**
 * Provenance metadata of a capture.
 */
@Immutable
data class CaptureProvenanceBadge(
    val provider: String,
    val sourceUrl: String,
    val authorHandle: String?,
    val capturedAtMs: Long?,
)
