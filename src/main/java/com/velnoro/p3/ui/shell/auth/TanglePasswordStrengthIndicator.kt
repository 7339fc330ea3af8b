/*
 * Draws a password strength meter as a row of four equal-width bars followed by a text label. The
 * score picks an accent colour and how many bars, counted from the left, take it. The remaining
 * bars use a fixed contrast tone, and the label reuses the accent colour.
 */
package com.velnoro.p3.ui.shell.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.platform.auth.PasswordStrengthScorer

@Composable
fun TanglePasswordStrengthIndicator(
    score: PasswordStrengthScorer.Score,
    modifier: Modifier = Modifier,
) {
    // The when covers every Score constant, so a new constant fails to compile until it is mapped
    // here.
    val (accentColor, filledSegments) = when (score) {
        PasswordStrengthScorer.Score.VERY_WEAK -> Pair(DesignColors.DarkTheme.DarkTertiary.tone3, 1)
        PasswordStrengthScorer.Score.WEAK -> Pair(
            DesignColors.DarkTheme.DarkTertiary.tone2, 2
        )
        PasswordStrengthScorer.Score.FAIR -> Pair(
            DesignColors.DarkTheme.DarkTertiary.tone2, 3
        )
        PasswordStrengthScorer.Score.STRONG -> Pair(
            DesignColors.DarkTheme.DarkTertiary.tone1, 4
        )
        // This gives the same colour and bar count as STRONG, so only the label tells them apart.
        PasswordStrengthScorer.Score.VERY_STRONG -> Pair(
            DesignColors.DarkTheme.DarkTertiary.tone1, 4
        )
    }

    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With FAIR, indices 0 to 2 are below 3 and take the accent colour, while index 3 takes
        // the contrast tone.
        repeat(4) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (index < filledSegments) accentColor
                        else DesignColors.ContrastTheme.ContrastPrimary.tone4
                    ),
            )
        }
        // Row measures the label before the weighted bars, so the four bars split whatever width
        // the label leaves.
        TangleText(
            text = score.label(),
            style = typography.labelSmall,
            color = accentColor,
        )
    }
}
