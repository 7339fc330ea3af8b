package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * Tangle Input Group
 *
 * A container that stacks input-group items vertically with the design system's item gap.
 *
 * By default the group has a fixed width of [SizeTokens.ComponentSizes.size240].
 * Set [fullWidth] `= true` to fill the available width instead.
 *
 * @param modifier    Applied to the root column (default: [Modifier]).
 * @param fullWidth   When `true` the column fills the parent's width instead of
 *                    using the fixed size (default: `false`).
 * @param content     Composable slot placed inside the column.
 */
@Composable
fun TangleInputGroup(
    modifier: Modifier = Modifier,
    fullWidth: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val spacing = TangleDesignSystem.spacing
    // Full width ignores the fixed size token completely; the two widths never combine.
    val sizeModifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier.width(SizeTokens.ComponentSizes.size240)
    // The caller's modifier comes first, so the width from sizeModifier is applied after it.
    Column(
        modifier = modifier.then(sizeModifier),
        verticalArrangement = Arrangement.spacedBy(spacing.itemGap),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
