/*
 * Keeps the Dev Options popover's no-flags note as a single composable lambda, drawn as full-width
 * muted note text with design-system padding.
 */
package com.velnoro.p3.ui.shell.devtools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Holds the stable lambda instances the Dev Options popover passes to its sections. */
object DevOptionsPopoverSingletons {
    /**
     * As a val on an object this lambda is created once, and its ColumnScope receiver means it can
     * only be invoked from a column-scoped content slot.
     */
    val noFlagsMessageLambda: @Composable ColumnScope.() -> Unit = {
        TangleText(
            text = "No flags target a release.",
            style = TangleDesignSystem.typography.note,
            color = DesignColors.Text.Neutral.muted,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = TangleDesignSystem.spacing.horizontalPadding,
                    vertical = TangleDesignSystem.spacing.verticalPadding,
                ),
        )
    }
}
