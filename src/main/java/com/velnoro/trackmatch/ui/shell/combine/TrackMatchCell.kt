package com.velnoro.trackmatch.ui.shell.combine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.velnoro.p3.ui.designsystem.TangleDesignSystem

/** Lays out its content in a vertically centered row, spaced by the design system's item spacing. */
private val spacedRow: @Composable (@Composable RowScope.() -> Unit) -> Unit = { content ->
    Row(
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each call to content runs in the RowScope, so its children can use Row modifiers such as
        // weight.
        content()
    }
}
