/*
 * Draws a full-width hairline rule in the accent tone2 colour, centred inside an outer box that
 * takes the caller's modifier, fills the width, clips, and adds space40 padding above and below.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun TangleDivider(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds()
            .padding(vertical = TangleDesignSystem.spacing.space40),
        contentAlignment = Alignment.Center,
    ) {
        // The line's height is the hairline stroke, so the divider's total height is the hairline
        // plus twice space40.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TangleDesignSystem.strokes.hairline)
                .background(DesignColors.AccentTheme.AccentPrimary.instance.tone2),
        )
    }
}
