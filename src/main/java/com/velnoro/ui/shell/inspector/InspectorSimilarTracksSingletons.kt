/*
 * Keeps the similar-tracks empty-state tooltip as one shared composable lambda.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleTooltip

internal object InspectorSimilarTracksSingletons {
    /**
     * Allows soft wrapping up to three lines for the two-sentence message.
     */
    val emptyStateMessage: @Composable () -> Unit = emptyStateMessage@{
        TangleTooltip(
            text = "Shares no list or artist with this track. It could be a hidden gem, or a miss.",
            maxLines = 3,
            softWrap = true,
        )
    }
}
