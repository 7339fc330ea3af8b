/*
 * Holds the immutable display values for one context badge, using the design-system tone types for
 * its icon and its optional dot.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.ui.designsystem.components.TangleBadgeDotTone
import com.velnoro.p3.ui.designsystem.components.TangleBadgeIconTone

/**
 * Only label must be given; icon and dotTone default to null, iconTone to Default, and all three
 * Boolean flags to false.
 */
data class ContextBadgeModel(
    val label: String,
    val icon: ImageVector? = null,
    val iconTone: TangleBadgeIconTone = TangleBadgeIconTone.Default,
    val dotTone: TangleBadgeDotTone? = null,
    val opensChangeReview: Boolean = false,
    val opensSyncAndResolve: Boolean = false,
    val spinning: Boolean = false,
)
