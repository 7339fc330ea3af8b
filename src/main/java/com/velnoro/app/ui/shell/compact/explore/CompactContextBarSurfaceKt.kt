package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DarkPrimary
import com.velnoro.p3.ui.designsystem.tokens.LightPrimary
import com.velnoro.p3.ui.shell.compact.library.palette.blackSwatch
import com.velnoro.p3.ui.shell.compact.library.palette.iconMuted
import com.velnoro.p3.ui.shell.compact.library.palette.whiteSwatch

private val IconSlot = 28.dp
private val ChangesRowHeight = 32.dp

@Composable
fun CompactContextBarMetaRow(
    projectLabel: String?,
    systemLabel: String?,
    showsSyncButton: Boolean,
    actionLabel: String,
    onClick: () -> Unit,
) {
    // Nothing to show without either label.
    if (projectLabel == null && systemLabel == null) return
    // Drops whichever label is null, so one label shows alone and two show as "project · system".
    val contextParts = listOfNotNull(projectLabel, systemLabel)
    val label = contextParts.joinToString(" · ")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = IconSlot)
            .testTag("compact-context-bar-meta-row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space6),
    ) {
        // Weight without fill lets the label shrink and ellipsize when the sync button needs room,
        // yet stay only as wide as its text otherwise.
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.labelStyle(),
            color = DarkPrimary.tone6,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The sync button needs a system label as well as the flag; with only a project label it
        // never shows.
        if (systemLabel != null && showsSyncButton) {
            CompactContextBarSyncButton(label = actionLabel, onClick = onClick)
        }
    }
}

@Composable
private fun CompactTurningSyncIcon(color: Color) {
    // The transition restarts from zero each time this icon enters composition.
    val transition = rememberInfiniteTransition(label = "compact-sync-turn")
    // Linear easing over 1000 ms gives a steady full turn per second; easing would make the icon
    // pause at each loop point.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1_000, easing = LinearEasing)),
        label = "compact-sync-rotation",
    )
    // No content description, as the row's label carries the meaning and the icon is decorative.
    TangleIcon(
        vector = AppIcons.arrowsClockwise,
        modifier = Modifier.graphicsLayer { rotationZ = rotation },
        size = TangleIconSize.Icon16,
        color = color,
        contentDescription = null,
    )
}

@Composable
private fun CompactContextBarSyncButton(label: String, onClick: () -> Unit) {
    // compactHitArea widens the touch target of this extra small ghost button beyond its drawn
    // size.
    TangleButton(
        text = label,
        onClick = onClick,
        modifier = Modifier.compactHitArea().testTag("compact-context-bar-sync-all"),
        size = TangleButtonSize.ExtraSmall,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Brand,
        leadingIcon = AppIcons.arrowsClockwise,
        trailingIcon = null,
        maxLines = 1,
    )
}

/**
 * Card is a button only while not spinning: the click handler is omitted, and the caret is hidden,
 * while a sync is running, so taps during a sync do nothing.
 */
@Composable
private fun CompactContextBarChangesCard(label: String, spinning: Boolean, onClick: () -> Unit) {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.card)
    // Clip comes before background and border so both follow the rounded card shape; the click
    // ripple is also clipped because clickable sits after clip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(blackSwatch)
            .border(width = 1.dp, color = whiteSwatch, shape = shape)
            // Clickable only while not syncing.
            .then(if (spinning) Modifier else Modifier.tangleClickable(role = Role.Button, label = "Review", onClick = onClick))
            .heightIn(min = ChangesRowHeight)
            .padding(horizontal = spacing.space12)
            .testTag("compact-context-bar-changes-row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        // The leading slot always holds something, a turning icon or an 8dp dot, so the label
        // starts at the same place in both states.
        if (spinning) {
            CompactTurningSyncIcon(color = LightPrimary.iconTint)
        } else {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(iconMuted),
            )
        }
        // Weight with fill keeps the label taking all spare width, which pushes the caret to the
        // far edge and ellipsizes long labels on one line.
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.labelStyle().copy(lineHeight = 20.sp),
            color = DarkPrimary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (!spinning) {
            TangleIcon(
                vector = AppIcons.caretRight,
                size = TangleIconSize.Icon16,
                color = LightPrimary.iconTint,
                contentDescription = null,
            )
        }
    }
}
