package com.velnoro.p3.ui.shell.about

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.tangleBareDialog
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
fun AboutDialog(
    state: AboutState,
    title: String,
    onDismiss: () -> Unit,
    onClose: () -> Unit
) {
    // Returning early leaves the dialog out of composition, so flipping isVisible to false removes
    // it on the next recomposition.
    if (!state.isVisible) return

    // Width comes from the layout size token, while height is fixed at 400dp.
    tangleBareDialog(
        onDismiss = onDismiss,
        preferredSize = DpSize(SizeTokens.LayoutSizes.size560, 400.dp),
        appearance = TangleButtonAppearance.Tonal
    ) {
        SettingsAboutContent(
            state = state,
            title = title,
            onCopyrightClick = onClose,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
fun AboutAppContent(
    title: String,
    modifier: Modifier = Modifier
) {
    val spacing = TangleDesignSystem.spacing

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AboutAppIcon(
            modifier = Modifier.size(100.dp)
        )

        Spacer(modifier = Modifier.height(spacing.space4))

        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.space4),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TangleText(
                text = "Tangle",
                style = TangleDesignSystem.typography.headline,
                color = DesignColors.DarkTheme.DarkPrimary.tone1
            )
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.bodyMedium,
                color = DesignColors.DarkTheme.DarkPrimary.tone4
            )
        }
    }
}

@Composable
fun AboutCopyright(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One remembered source feeds both hoverable and clickable, so pointer hover drives isHovered,
    // and the source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    // With indication set to null there is no press effect, so the hover color change is the only
    // visual feedback.
    TangleText(
        text = "© 2026 Northwind Labs",
        modifier = modifier
            .hoverable(interactionSource = interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        style = TangleDesignSystem.typography.labelLarge,
        color = if (isHovered) DesignColors.DarkTheme.DarkPrimary.tone1 else DesignColors.DarkTheme.DarkPrimary.tone4
    )
}

@Composable
fun AboutContrastLayer(modifier: Modifier = Modifier) {
    // The gradient fades from this color at the center to the same color with zero alpha at the
    // radius.
    val layerColor = DesignColors.ContrastTheme.ContrastPrimary.tone5

    Box(
        modifier = modifier.drawBehind {
            drawRadialScrim(layerColor)
        }
    )
}

/**
 * The gradient is a circle of radius width/2 that the transform stretches only vertically; for a
 * 400×200 box, scaleY is 2, so the fade reaches 200 sideways and 400 up and down from the center.
 */
private fun DrawScope.drawRadialScrim(color: Color) {
    // Scales vertically around the center by the width-to-height ratio before drawing the gradient.
    withTransform({
        // No pivot is passed, so scaling uses the draw scope's default pivot at the center, and
        // the gradient stays centered.
        scale(scaleX = 1f, scaleY = size.width / size.height)
    }) {
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(color, color.copy(alpha = 0f)),
                center = center,
                radius = size.width / 2
            )
        )
    }
}
