/*
 * Carries what a source's empty state shows.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.ui.graphics.Color
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Unlike SourceContractUiModel, every field here is required and non-null, including headingPrefix
 * and actionLabel.
 */
data class SourceEmptyStateContent(
    val sourceKind: SourceKind,
    val headingPrefix: String,
    val sourceName: String,
    val actionLabel: String,
    val sourcePrimary: Color,
    val supportedCapabilities: List<SourceContractCapability>,
    val unsupportedCapabilities: List<SourceContractCapability>,
)
