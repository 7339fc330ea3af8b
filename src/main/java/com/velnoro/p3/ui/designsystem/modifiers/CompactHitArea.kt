package com.velnoro.p3.ui.designsystem.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Minimum hit target size enforced while the shell chrome is compact.
 */
internal val MinCompactHitTargetSize = 48.dp

/**
 * Ensures at least [MinCompactHitTargetSize] of width and height while the shell chrome
 * is compact, centering the content within the enlarged area.
 */
fun Modifier.compactHitArea(): Modifier = this.then(CompactHitAreaElement)
