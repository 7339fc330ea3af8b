/*
 * Renders text as a tappable search link: a press gives haptic feedback and passes the link's
 * query to the caller's onSearch callback. One remembered interaction source drives four press
 * animations (background tint, text color, icon fade and a slight shrink), so they all follow the
 * same pressed state. The same search action is wired to both the click modifier and an
 * accessibility click action, so touch and assistive services trigger it the same way.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize

@Composable
fun CompactSearchableText(
    link: CompactSearchLink,
    style: TextStyle,
    color: Color,
    onSearch: (query: String) -> Unit,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    showIcon: Boolean = true,
) {
    // Remembered so the source survives recomposition; it is passed to tangleClickable below,
    // whose presses feed isPressed.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val haptic = LocalHapticFeedback.current
    val backgroundColor by animateColorAsState(
        targetValue = if (isPressed) {
            DesignColors.ContrastSecondary.tone3
        } else {
            Color.Transparent
        },
        animationSpec = tween(durationMillis = 80),
        label = "searchable-text-background",
    )
    val textColor by animateColorAsState(
        targetValue = if (isPressed) DesignColors.Dark.Secondary.tone2 else color,
        animationSpec = tween(durationMillis = 80),
        label = "searchable-text-color",
    )
    // The magnifier is invisible at rest and fades in over 200 ms while pressed, slower than the
    // 80 ms color and scale changes, so it trails the other effects on press and release.
    val iconAlpha by animateFloatAsState(
        targetValue = if (isPressed) 1f else 0f,
        animationSpec = tween(durationMillis = 200),
        label = "searchable-text-icon",
    )
    // Shrinks to 97% while pressed; a 200 px wide row draws at 194 px.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.97f else 1f,
        animationSpec = tween(durationMillis = 80),
        label = "searchable-text-scale",
    )
    // Shared by both click paths so each gives the same haptic and sends link.query, not the
    // displayed link.text.
    val performSearch = {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onSearch(link.query)
    }

    // graphicsLayer comes first so the scale covers the clip, background and padding, and clip
    // precedes background so the tint follows the rounded corners.
    Row(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .background(backgroundColor)
            .tangleClickable(
                onClick = performSearch,
                interactionSource = interactionSource,
                role = Role.Button,
            )
            .semantics {
                // Returning true reports the accessibility action as handled.
                onClick(label = "Search for ${link.query}") {
                    performSearch()
                    true
                }
            }
            .padding(horizontal = TangleDesignSystem.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight and fill = false, long text shrinks and ellipsizes to leave room for the
        // icon, while short text keeps its natural width.
        TangleText(
            text = link.text,
            modifier = Modifier.weight(1f, fill = false),
            style = style,
            color = textColor,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
        // With showIcon false the icon is left out entirely; when shown, its null description
        // leaves the row's search label to speak for it.
        if (showIcon) {
            TangleIcon(
                icon = AppIcons.magnifyingGlass,
                contentDescription = null,
                modifier = Modifier.graphicsLayer { alpha = iconAlpha },
                size = TangleIconSize.Icon16,
                tint = DesignColors.Light.Secondary.tone2,
            )
        }
    }
}
