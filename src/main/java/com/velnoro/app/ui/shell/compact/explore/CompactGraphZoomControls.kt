/*
 * Shows a vertical stack of three icon buttons (zoom in, zoom out and fit) on a rounded fill. Each
 * tap sends one CompactGraphZoomAction value to the caller's onZoomAction. Nothing here holds
 * state or zooms, so the caller applies the action. A private helper builds each button at the
 * minimum size with its own test tag.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.MinSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.components.TangleIcon

/**
 * Buttons appear top to bottom in call order. The caller's modifier comes before the clip and
 * fill, so its size and offset frame the rounded panel.
 */
@Composable
fun CompactGraphZoomControls(
    onZoomAction: (CompactGraphZoomAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(TangleDesignSystem.radii.large)
    Column(
        modifier = modifier
            .clip(shape)
            .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5, shape)
            .testTag("compact-graph-zoom-controls"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each lambda wraps a fixed action, so the caller gets one callback for all three buttons
        // and tells them apart by value.
        CompactGraphZoomButton(
            icon = AppIcons.plus,
            contentDescription = "Zoom in",
            tag = "compact-graph-zoom-in",
            onClick = { onZoomAction(CompactGraphZoomAction.ZoomIn) },
        )
        CompactGraphZoomButton(
            icon = AppIcons.minus,
            contentDescription = "Zoom out",
            tag = "compact-graph-zoom-out",
            onClick = { onZoomAction(CompactGraphZoomAction.ZoomOut) },
        )
        // The contentDescription strings are what accessibility services read, since the icons
        // carry no text.
        CompactGraphZoomButton(
            icon = AppIcons.cornersOut,
            contentDescription = "Fit graph to screen",
            tag = "compact-graph-fit",
            onClick = { onZoomAction(CompactGraphZoomAction.Fit) },
        )
    }
}

/**
 * Sizing comes before the clickable, so the touch area covers the full MinSize box rather than
 * just the icon.
 */
@Composable
private fun CompactGraphZoomButton(
    icon: ImageVector,
    contentDescription: String,
    tag: String,
    onClick: () -> Unit,
) {
    // The parent Column's clip cuts the press indication at the rounded outline. Role.Button is set so accessibility services announce
    // it as a button. The tag stays last so tests find the node by its tag.
    Box(
        modifier = Modifier
            .size(MinSize)
            .tangleIconClickable(onClick = onClick)
            .semantics { role = Role.Button }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // Each icon is centered at Icon24 with one fixed tint.
        TangleIcon(
            icon = icon,
            contentDescription = contentDescription,
            size = TangleIconSize.Icon24,
            tint = DesignColors.LightTheme.LightPrimary.instance.tone1,
        )
    }
}
