/*
 * Lays out sidebar content in a full-height column that is clipped to its bounds and filled with a
 * background color, with a thin vertical line at the right edge. The line is drawn behind the
 * content, so children paint over it.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Sidebar column with a background color and an accent line drawn along
 * its trailing edge.
 */
@Composable
fun SidebarContainer(
    modifier: Modifier = Modifier,
    containerColor: Color = DesignColors.ContrastTheme.ContrastPrimary.tone2,
    content: @Composable ColumnScope.() -> Unit
) {
    val edge = DesignColors.ContrastTheme.ContrastSecondary.tone3
    val edgeWidth = TangleDesignSystem.strokes.thin
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clipToBounds()
            .background(containerColor)
            .drawBehind {
                // Converts the stroke width to pixels at draw time, using the current density.
                val strokePx = edgeWidth.toPx()
                // Centering the stroke half its width inside the right edge keeps the whole line
                // within the clipped bounds; for a 2px stroke on a 300px-wide column, x is 299.
                val x = size.width - strokePx / 2f
                drawLine(
                    color = edge,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = strokePx
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}
