/*
 * Draws the shared parts of a sidebar row: a strip of small clickable action icons, a count label
 * with an optional status dot, the row's leading icon, and the color set for a navigation item.
 * Every part picks design-token colors from whether the row is selected, and the action buttons
 * and nav colors also react to hover. SidebarItemActions lays out one SidebarItemActionButton per
 * action, and each button tracks its own hover state, so hovering one never recolors its
 * neighbours. navItemStyle is a plain function rather than a composable: it only returns colors
 * for the caller to apply.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.shell.sidebar.SidebarCounterIndicator
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.DesignSystem
import com.velnoro.p3.ui.designsystem.components.DesignSystemIcon
import com.velnoro.p3.ui.designsystem.components.DesignSystemText
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter
import com.velnoro.p3.ui.designsystem.modifiers.InteractionModifiers
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
fun SidebarItemActions(
    actions: List<SidebarItemAction>,
    selected: Boolean,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Buttons appear in list order with no gap between them, since the spacing is 0.dp; an
        // empty list leaves an empty Row.
        actions.forEach { action ->
            SidebarItemActionButton(action = action, selected = selected)
        }
    }
}

@Composable
private fun SidebarItemActionButton(
    action: SidebarItemAction,
    selected: Boolean,
) {
    // remember keeps one interaction source across recompositions; creating a fresh one on each
    // pass would drop the hover state collected just below.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // hoverable must receive the same source that isHovered reads, or the tint would never react
    // to the pointer; the 20dp box gives the 16dp icon a slightly larger hit area.
    val clickableModifier = InteractionModifiers.clickableNoIndication(
        modifier = Modifier
            .size(20.dp)
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand),
        onClick = action.onClick,
    )

    Box(
        modifier = clickableModifier.semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        DesignSystemIcon(
            imageVector = action.icon,
            contentDescription = action.contentDescription,
            modifier = Modifier.size(SizeTokens.IconSizes.size16),
            tint = if (selected && isHovered) {
                DesignColors.LightTheme.LightSecondary.tone3
            } else if (selected) {
                DesignColors.LightTheme.LightSecondary.tone2
            } else if (isHovered) {
                DesignColors.LightTheme.LightPrimary.tone5
            } else {
                DesignColors.LightTheme.LightPrimary.tone4
            },
        )
    }
}

@Composable
fun SidebarCount(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    showNoneIndicator: Boolean = false,
    indicator: SidebarCounterIndicator = SidebarCounterIndicator.None,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator dot is drawn for any set indicator, or for None when explicitly requested.
        if (showNoneIndicator || indicator != SidebarCounterIndicator.None) {
            // Warning and None share one color and only Error differs, so a dot forced by
            // showNoneIndicator looks the same as a Warning dot.
            val indicatorColor = when (indicator) {
                SidebarCounterIndicator.Warning,
                SidebarCounterIndicator.None,
                -> DesignColors.LightTheme.LightBackground.tone1
                SidebarCounterIndicator.Error -> DesignColors.LightTheme.LightSurface.tone1
            }
            Box(
                modifier = Modifier
                    .size(SizeTokens.ChipSizes.size6)
                    .clip(RoundedCornerShape(DesignSystem.radii.full))
                    .background(indicatorColor),
            )
        }
        // With empty text only the dot, if any, is drawn; with no dot and no text the Row stays
        // empty but still takes the caller's modifier.
        if (text.isNotEmpty()) {
            DesignSystemText(
                text = text,
                style = DesignSystem.typography.caption,
                color = if (selected) {
                    DesignColors.DarkTheme.DarkSecondary.tone3
                } else {
                    DesignColors.DarkTheme.DarkPrimary.tone8
                },
                maxLines = 1,
            )
        }
    }
}

@Composable
fun SidebarIcon(
    icon: SidebarIcon?,
    selected: Boolean,
    defaultTint: Color,
    modifier: Modifier = Modifier,
) {
    // A null icon still reserves a 20dp spacer, so labels line up with rows that do have icons.
    when (icon) {
        null -> Spacer(modifier = modifier.size(SizeTokens.IconSizes.size20))
        is SidebarIcon.Vector -> {
            val imageVector = if (selected) icon.selectedIcon else icon.defaultIcon
            // A null per-icon tint falls back to the caller's defaultTint.
            val tint = if (selected) icon.selectedTint else icon.defaultTint
            DesignSystemIcon(
                imageVector = imageVector,
                contentDescription = null,
                modifier = modifier.size(SizeTokens.IconSizes.size20),
                tint = tint ?: defaultTint,
            )
        }
        is SidebarIcon.Source -> {
            // Source icons read only selectedTint, and the filter is applied only when selected;
            // unselected images keep their own colors with no tint.
            val tint = icon.selectedTint ?: defaultTint
            val source = if (selected) icon.selectedSource else icon.defaultSource
            val painter = rememberSourceIconPainter(source)
            Image(
                painter = painter,
                contentDescription = null,
                modifier = modifier.size(SizeTokens.IconSizes.size20),
                contentScale = ContentScale.Fit,
                colorFilter = if (selected) ColorFilter.tint(tint) else null,
            )
        }
    }
}

fun navItemStyle(
    selected: Boolean,
    state: SidebarNavItemVisualState,
): SidebarNavItemColors {
    // Only the Hover state counts as highlighted, so every other visual state gets the non-hover
    // colors.
    val highlighted = state == SidebarNavItemVisualState.Hover
    return SidebarNavItemColors(
        background = when {
            selected && highlighted -> DesignColors.ContrastTheme.ContrastSecondary.tone4
            selected -> DesignColors.ContrastTheme.ContrastSecondary.tone3
            highlighted -> DesignColors.ContrastTheme.ContrastPrimary.tone2
            else -> DesignColors.ContrastTheme.ContrastPrimary.tone1
        },
        text = if (selected) {
            DesignColors.DarkTheme.DarkPrimary.tone1
        } else {
            DesignColors.DarkTheme.DarkPrimary.tone4
        },
        icon = if (selected) {
            DesignColors.LightTheme.LightSecondary.tone2
        } else {
            DesignColors.LightTheme.LightPrimary.tone4
        },
    )
}
