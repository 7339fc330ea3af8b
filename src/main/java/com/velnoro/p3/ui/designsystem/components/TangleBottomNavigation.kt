/*
 * Draws a bottom tab bar: a full-width column paints a translucent background and a top divider,
 * pads for the system navigation bar, and lays out one equal-width tab per item. Each tab tracks
 * its own press state through an interaction source shared with its selectable modifier. That
 * press progress fades in a pill behind the icon and slightly shrinks the icon. A keyed effect can
 * bounce the icon to draw attention. Selection is not held here: the caller passes selectedId and
 * receives tab ids through onTabSelected.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * Bottom navigation bar.
 *
 * - Translucent background with a thin divider line along the top edge.
 * - Padded for the navigation bar window insets.
 * - One `TangleBottomNavigationTab` per item, each taking an equal share
 *   of the row width.
 */
@Composable
fun TangleBottomNavigation(
    items: List<TangleBottomNavigationItem>,
    selectedId: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    isDark: Boolean = CompositionFlags.isDark.current,
) {
    // Tokens are read during composition; the drawBehind lambda below captures strokes and
    // converts its width to pixels only at draw time, where density is available.
    val strokes = TangleDesignSystem.strokes
    val spacing = TangleDesignSystem.spacing

    // Background and divider come before windowInsetsPadding, so the bar's colour also fills the
    // inset area under the system navigation bar rather than stopping above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bottomNavBackgroundColor)
            .drawBehind {
                val strokePx = strokes.width1.toPx()
                // The stroke is centred on y = 0 and spans the full measured width, marking the
                // bar's top edge.
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = strokePx,
                )
            }
            .windowInsetsPadding(WindowInsets.navigationBars)
            .selectableGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // IntrinsicSize.Min sets the row's height to its tallest tab, so each tab's fillMaxHeight
        // stretches every tab to that same height.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .padding(horizontal = spacing.space8),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A tab is selected only when its id equals selectedId. If no id matches, no tab is
            // selected. If ids repeat, several tabs show as selected.
            items.forEach { item ->
                val selected = item.id == selectedId
                TangleBottomNavigationTab(
                    item = item,
                    selected = selected,
                    isDark = isDark,
                    onClick = { onTabSelected(item.id) },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }
}

@Composable
private fun TangleBottomNavigationTab(
    item: TangleBottomNavigationItem,
    selected: Boolean,
    isDark: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // The source is remembered so the pressed state survives recomposition. The same instance is
    // passed to selectable, so presses anywhere on the tab reach isPressed.
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()

    // Press progress: 1 while pressed, 0 at rest.
    val scaleTarget = if (isPressed) 1f else 0f
    // In dark mode the duration is 0, so progress jumps straight to 0 or 1. Otherwise a press
    // ramps from 0 to 1 over 80 ms, and a release ramps back.
    val pressedScale by
        animateFloatAsState(
            targetValue = scaleTarget,
            animationSpec =
                tween(
                    durationMillis = if (isDark) 0 else 80,
                ),
            label = "bottom-nav-press",
        )

    val icon = if (selected) item.selectedIcon else item.icon

    val iconColor =
        when {
            // Attention wins over selection: an attracting tab uses the secondary tone even when
            // selected.
            item.attractAttention -> DesignColors.LightTheme.LightSecondary.tone1
            selected -> DesignColors.LightTheme.LightPrimary.tone1
            else -> DesignColors.LightTheme.LightPrimary.tone4
        }

    // The label colour depends only on selection, not on attractAttention.
    val labelColor =
        if (selected) {
            DesignColors.DarkTheme.DarkPrimary.tone1
        } else {
            DesignColors.DarkTheme.DarkPrimary.tone4
        }

    // Attract animation: while the item asks for attention and isDark is
    // false, the icon bounces three times; otherwise it rests at full size.
    val bounceScale = remember { Animatable(1f) }
    // Keyed on both inputs, so changing either one cancels a running bounce and restarts the
    // block. The else branch snaps the scale back to 1 so an interrupted bounce never leaves the
    // icon enlarged.
    LaunchedEffect(item.attractAttention, isDark) {
        if (item.attractAttention && !isDark) {
            // Each cycle takes 600 ms (300 ms up to 1.12, 300 ms back), so the whole bounce lasts
            // 1.8 s.
            repeat(3) {
                bounceScale.animateTo(
                    targetValue = 1.12f,
                    animationSpec =
                        tween(
                            durationMillis = 300,
                            easing = MotionTokens.Easings.linearOutSlowIn,
                        ),
                )
                bounceScale.animateTo(
                    targetValue = 1f,
                    animationSpec =
                        tween(
                            durationMillis = 300,
                            easing = MotionTokens.Easings.fastOutLinearIn,
                        ),
                )
            }
        } else {
            bounceScale.snapTo(1f)
        }
    }
    // Reading value here, during composition, recomposes the tab on every animation frame, and the
    // graphicsLayer lambda picks up the new number.
    val animatedBounce = bounceScale.value

    // The 48 dp minimum keeps a usable touch target. The indication is null, so no ripple shows;
    // the pill drawn below is the only visual press feedback.
    Column(
        modifier =
            modifier
                .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                .selectable(
                    selected = selected,
                    onClick = onClick,
                    role = Role.Tab,
                    interactionSource = source,
                    indication = null,
                )
                .semantics {
                    // TalkBack announces an extra state while attractAttention is set.
                    if (item.attractAttention) {
                        // This state description is set only while attractAttention is true;
                        // otherwise the tab exposes no state description.
                        stateDescription = "New track playing"
                    }
                }
                .padding(horizontal = spacing.space8, vertical = spacing.space4)
                .testTag(item.testTag),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val indicatorColor = DesignColors.ContrastTheme.ContrastPrimary.tone5
        // A pill is drawn behind the icon while the tab is pressed.
        // The icon sits in a Box so the dot can be overlaid at the
        // top-right corner.
        Box(
            modifier =
                Modifier
                    .drawBehind {
                        // Nothing is drawn at rest, so an unpressed tab shows no pill, not even a
                        // transparent one.
                        if (pressedScale > 0f) {
                            val indicatorWidthPx = indicatorWidth.toPx()
                            val indicatorHeightPx = indicatorHeight.toPx()
                            // Alpha scales with progress. For example, at pressedScale 0.5 the
                            // pill has half the token colour's alpha.
                            val pressColor = indicatorColor.copy(
                                alpha = indicatorColor.alpha * pressedScale
                            )
                            // The pill is centred on the box and can be larger than it. For a 24
                            // dp wide box, left is (24 − 56) / 2 = −16 dp, so the pill reaches 16
                            // dp past each side; drawBehind does not clip this.
                            val left = (size.width - indicatorWidthPx) / 2f
                            val top = (size.height - indicatorHeightPx) / 2f
                            drawRoundRect(
                                color = pressColor,
                                topLeft = Offset(left, top),
                                size = Size(indicatorWidthPx, indicatorHeightPx),
                                cornerRadius = CornerRadius(indicatorHeightPx / 2f),
                            )
                        }
                    }
                    .graphicsLayer {
                        // At rest this is 1. When fully pressed it is 1 × 0.92 = 0.92. At the
                        // bounce peak while pressed it is 1.12 × 0.92 ≈ 1.03. The layer sits after
                        // drawBehind in the chain, so it scales the icon and dot but not the pill.
                        val combined = animatedBounce * (1f - 0.08f * pressedScale)
                        scaleX = combined
                        scaleY = combined
                    }
                    .then(
                        if (item.attractAttention && item.attractTestTag != null) {
                            // The attention test tag is attached only while the item is
                            // attracting, so tests can tell whether attention is active.
                            Modifier.testTag(item.attractTestTag)
                        } else {
                            Modifier
                        },
                    ),
            contentAlignment = Alignment.TopEnd,
        ) {
            // No content description is set. selectable merges descendant semantics, so the label
            // text below names the tab.
            TangleIcon(
                imageVector = icon,
                contentDescription = null,
                tint = iconColor,
                size = TangleIconSize.Icon24,
            )
            // Static dot for playing or pending items.
            if (item.playingIndicator || item.showDot) {
                // contentAlignment TopEnd places this dot at the icon's top-right corner, drawn
                // over the icon.
                Box(
                    modifier =
                        Modifier
                            .size(SizeTokens.ChipSizes.size6)
                            .background(
                                color = DesignColors.LightTheme.LightSecondary.tone1,
                                shape = CircleShape,
                            )
                            .then(
                                if (item.showDot && !item.playingIndicator && item.dotTestTag != null) {
                                    // The dot's test tag is applied only when the dot comes from
                                    // showDot alone, not when playingIndicator also shows it.
                                    Modifier.testTag(item.dotTestTag)
                                } else {
                                    Modifier
                                },
                            ),
                )
            }
        }
        // A single line keeps every label the same height, so tabs do not grow taller when a label
        // is long.
        TangleText(
            text = item.label,
            color = labelColor,
            textStyle = TangleDesignSystem.typography.navLabel(),
            maxLines = 1,
        )
    }
}

// ─── tokens ────────────────────────────────────────────────────────────────────

private val indicatorWidth = 56.dp
/**
 * These sizes are used only by the press pill and do not affect layout.
 */
private val indicatorHeight = 32.dp

// Uses public design system tokens for dividers and surfaces
val bottomNavBackgroundColor: Color =
    DesignColors.ContrastTheme.ContrastPrimary.tone3.copy(alpha = 0.84f)
/**
 * Both colours are partly transparent (0.84 and 0.5 alpha), so content behind the bar shows
 * through faintly.
 */
val dividerColor: Color =
    DesignColors.AccentTheme.AccentPrimary.tone3.copy(alpha = 0.5f)
