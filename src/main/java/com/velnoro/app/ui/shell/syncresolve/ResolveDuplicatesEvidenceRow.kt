/*
 * One evidence line that pairs display text and an icon with its match appearance.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ResolveDuplicatesEvidenceRow(
    val text: String,
    val icon: ImageVector,
    val appearance: AnalysisCardMatchingDescriptionAppearance,
)
