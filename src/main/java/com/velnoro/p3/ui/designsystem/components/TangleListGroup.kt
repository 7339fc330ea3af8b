/*
 * Stacks caller-supplied composables in a full-width column, clipped to the design system's medium
 * corner radius and spaced by its item gap unless another arrangement is passed.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.velnoro.p3.ui.designsystem.TangleDesignSystem

@Composable
public fun TangleListGroup(
	modifier: Modifier = Modifier,
	verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
	content: @Composable ColumnScope.() -> Unit
) {
	// The caller's modifier comes before fillMaxWidth and clip, so any padding it adds sits
	// outside the rounded clip.
	Column(
		modifier = modifier
			.fillMaxWidth()
			.clip(RoundedCornerShape(TangleDesignSystem.radii.medium)),
		verticalArrangement = verticalArrangement,
		horizontalAlignment = Alignment.Start
	) {
		// Children that draw past the rounded bounds are cut off.
		content()
	}
}
