/*
 * Holds the search overlay's fixed composable pieces as lambdas in a single object, so each lambda
 * is created once at object initialisation and every access returns that same instance.
 */
package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

internal object SearchOverlaySingletons {
    /**
     * Draws a contentless Box, so its size comes entirely from the caller's modifier; the rounded
     * background is applied after that modifier.
     */
    val backgroundBoxLambda:
        @Composable
        (Modifier) -> Unit =
        { modifier ->
            Box(
                modifier.background(
                    color = DesignColors.ContrastTheme.ContrastPrimary.tone7,
                    shape = RoundedCornerShape(TangleDesignSystem.radii.medium),
                ),
            )
        }

    /**
     * Shows a tooltip with fixed text and no caller input.
     */
    val libraryLabelLambda:
        @Composable
        () -> Unit =
        {
            TangleTooltip("In library")
        }

    /**
     * Check icon sized by the spacing token rather than the radius token used by the background.
     */
    val libraryIconLambda:
        @Composable
        () -> Unit =
        {
            TangleIcon(
                AppIcons.check,
                "In library",
                modifier = Modifier.size(TangleDesignSystem.spacing.iconSize),
                tint = DesignColors.LightTheme.LightTertiary.tone1,
            )
        }

    /**
     * Same tooltip pattern as the library label, with different text.
     */
    val addToListLambda:
        @Composable
        () -> Unit =
        {
            TangleTooltip("Add to list")
        }
}
