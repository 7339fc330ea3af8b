/*
 * Holds one shared composable lambda that shows a tooltip, wrapped to at most two lines, about
 * playing only full tracks.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Composable
import com.velnoro.p3.ui.designsystem.components.TangleTooltip

internal object DesktopPlayerQueueSingletons {
    /**
     * As an object-level val, every caller passes this same lambda instance.
     */
    val TooltipFn: @Composable () -> Unit = {
        TangleTooltip(
            text = "Plays full tracks only. Previews and 30-second snippets are skipped.",
            maxLines = 2,
            softWrap = true,
        )
    }
}
