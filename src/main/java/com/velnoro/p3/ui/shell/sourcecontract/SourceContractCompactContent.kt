/*
 * Holds the ready values one compact source-contract view needs, with capabilities split into
 * supported and unsupported lists.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Heading comes both styled and as plain accessibleHeading text; subtitle and actionHelperText may
 * be null.
 */
internal data class SourceContractCompactContent(
    val sourceKind: SourceKind,
    val sourcePrimary: Color,
    val heading: AnnotatedString,
    val accessibleHeading: String,
    val sourceName: String,
    val subtitle: String?,
    val actionLabel: String,
    val actionOpensBrowser: Boolean,
    val actionHelperText: String?,
    val supported: List<SourceContractCapability>,
    val unsupported: List<SourceContractCapability>,
)
