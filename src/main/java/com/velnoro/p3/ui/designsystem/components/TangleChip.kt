/*
 * Draws a pill-shaped filter chip with an optional leading icon, a one-line label, an
 * include/exclude toggle that appears over the end of the label, and an optional close icon.
 * `visualStateFor` turns `selected` and `participation` into one of three visual states, and
 * `chipStyleFor` maps that state plus hover/press into a set of colors. One remembered
 * `MutableInteractionSource` is shared by the hover tracking, the click handler and the compact
 * ripple, so the colors respond to whichever of them fires. Click and ripple are wired differently
 * on compact and other shell layouts. A dashed border is drawn only for the excluded state.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.InteractionModifiers
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * The close icon and the participation toggle have their own click handlers, separate from
 * `onClick`; `toggleDescription` defaults from the current `participation`, so it changes when the
 * caller flips the state.
 */
@Composable
public fun TangleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    highlighted: Boolean = false,
    size: TangleChipSize = TangleChipSize.Small,
    leadingIcon: ImageVector? = null,
    showClose: Boolean = true,
    onClose: (() -> Unit)? = null,
    closeDescription: String = "Clear chip",
    participation: TangleChipParticipation = TangleChipParticipation.Included,
    onToggleParticipation: (() -> Unit)? = null,
    toggleDescription: String = when (participation) {
        // The default text names the action the toggle performs, not the current state: an
        // included chip offers "Exclude chip".
        TangleChipParticipation.Included -> "Exclude chip"
        TangleChipParticipation.Excluded -> "Include chip"
    },
    showParticipation: Boolean = true,
    contentDescription: String? = null,
    testTag: String? = null,
    contentModifier: Modifier = Modifier,
) {
    // Remembered so the same source survives recomposition; hover, press, click and indication all
    // report into it, which is what lets `isHovered`/`isPressed` drive the colors.
    val interactionSource = remember { MutableInteractionSource() }

    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()

    val theme = TangleDesignSystem
    val spacing = theme.spacing
    val radii = theme.radii
    val strokes = theme.strokes
    val typography = theme.typography

    // Excluded takes priority over `selected`, so an excluded chip never uses the included
    // styling.
    val visualState = visualStateFor(selected, participation)
    val colors = chipStyleFor(
        state = visualState,
        hovered = isHovered,
        pressedOrHighlighted = highlighted || isPressed,
    )
    // The participation toggle is only offered while the chip is hovered, pressed or highlighted.
    val showParticipationLabel =
        if (onToggleParticipation != null && (isHovered || isPressed || highlighted)) {
            // The value is the callback itself, so one null check below both gates the overlay and
            // supplies its click handler.
            onToggleParticipation
        } else {
            null
        }

    // Small uses 20 icon / 6 vertical / 8 horizontal spacing tokens, ExtraSmall 16 / 4 / 6; these
    // sizes also feed the toggle overlay.
    val iconSize = when (size) {
        TangleChipSize.Small -> SizeTokens.IconSizes.size20
        TangleChipSize.ExtraSmall -> SizeTokens.IconSizes.size16
    }
    val verticalPadding = when (size) {
        TangleChipSize.Small -> spacing.space6
        TangleChipSize.ExtraSmall -> spacing.space4
    }
    val horizontalPadding = when (size) {
        TangleChipSize.Small -> spacing.space8
        TangleChipSize.ExtraSmall -> spacing.space6
    }
    // Unlike the other metrics this padding is the same for both sizes; it keeps the label clear
    // of its neighbours even when `rowGap` is zero.
    val iconPadding = spacing.space2
    val rowGap = when (size) {
        TangleChipSize.Small -> spacing.space2
        TangleChipSize.ExtraSmall -> spacing.space0
    }
    val chipTextStyle: TextStyle = when (size) {
        TangleChipSize.Small -> typography.uiSmMedium
        TangleChipSize.ExtraSmall -> typography.uiXsMedium
    }

    // On compact layouts an enabled chip takes its clicks through an enlarged hit area.
    val isCompact = ShellChromeLocals.current == ShellChrome.Compact
    // Indication is null here because the ripple is attached separately below; when disabled no
    // click handler is added at all.
    val clickOnCompact = if (isCompact && enabled) {
        Modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick).compactHitArea()
    } else {
        Modifier
    }

    val borderColor = colors.border
    // Order matters: the compact click is attached before the clip, and the border is chained
    // after the background so the dashes draw on top of the fill; a null background or border adds
    // nothing.
    val chipSurface = modifier
        .then(clickOnCompact)
        .then(contentModifier)
        .clipToBounds()
        .clip(RoundedCornerShape(radii.spacingLg))
        .then(colors.background?.let { Modifier.background(it) } ?: Modifier)
        .then(if (borderColor != null) dashedBorder(Modifier, borderColor, radii.spacingLg, strokes.width1) else Modifier)

    // On compact layouts the indication is drawn inside the clipped chip shape.
    val rippleIndication = if (isCompact) Modifier.indication(interactionSource, LocalIndication.current) else Modifier

    // When enabled, exactly one click path is active: the compact one above or the no-indication
    // one added here for other layouts; a disabled chip gets neither, no hand cursor and no hover
    // tracking.
    val interactiveSurface = chipSurface
        .then(rippleIndication)
        .hoverable(
            interactionSource = interactionSource,
            enabled = enabled,
        )
        .then(
            if (enabled) {
                Modifier.pointerHoverIcon(PointerIcon.Hand)
            } else {
                Modifier
            },
        )
        .then(
            if (enabled && !isCompact) {
                // Shares `interactionSource` so presses from this handler still switch the chip
                // into its pressed/highlighted colors.
                InteractionModifiers.clickableNoIndicationWithSource(
                    modifier = Modifier,
                    interactionSource = interactionSource,
                    onClick = onClick,
                )
            } else {
                Modifier
            },
        )
        .then(
            if (testTag != null) {
                Modifier.testTag(testTag)
            } else {
                Modifier
            },
        )

    Row(
        modifier = interactiveSurface
            .semantics {
                // The whole chip is announced as a button with its selection state; a custom
                // description is set only when the caller passes one.
                this.role = androidx.compose.ui.semantics.Role.Button
                this.selected = selected
                if (contentDescription != null) {
                    this.contentDescription = contentDescription
                }
                if (!enabled) {
                    // Marks the node disabled for accessibility only when `enabled` is false.
                    this.disabled()
                }
            }
            .padding(
                horizontal = horizontalPadding,
                vertical = verticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(rowGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon is decorative, so it gets no content description.
        if (leadingIcon != null) {
            TangleIcon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = colors.leadingIcon,
            )
        }

        // The label lives inside this box, and turning off showParticipation hides only the
        // toggle.
        run {
            Box(
                modifier = Modifier
                    .padding(horizontal = iconPadding)
                    // The participation toggle is drawn over the end of the label.
                    .clipToBounds(),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Clipping rather than an ellipsis keeps the label edge hard so the toggle overlay
                // can cover its end.
                TangleText(
                    text = label,
                    style = chipTextStyle,
                    color = colors.text,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                    // Cap the label width so long values stay on one short line.
                    modifier = Modifier.widthIn(max = spacing.space160),
                )

                if (showParticipation && showParticipationLabel != null) {
                    // The transparent fallback does not occur here: the overlay only shows while
                    // hovered, pressed or highlighted, and in those cases every state,
                    // ActiveExcluded included, has a non-null background.
                    ParticipationToggleOverlay(
                        participation = participation,
                        color = colors.background ?: Color.Transparent,
                        iconSize = iconSize,
                        contentDescriptionText = toggleDescription,
                        onToggle = showParticipationLabel,
                        testTag = testTag?.let { "$it:participation-toggle" },
                    )
                }
            }
        }

        if (showClose) {
            // Without `onClose` the close icon is still drawn when `showClose` is true, but it is
            // not clickable and has no description.
            val closeHitModifier = if (onClose != null) {
                InteractionModifiers.clickableNoIndication(
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    onClick = onClose,
                ).semantics {
                    role = androidx.compose.ui.semantics.Role.Button
                    this.contentDescription = closeDescription
                }
            } else {
                Modifier
            }
            // The close icon is always 16 regardless of chip size.
            TangleIcon(
                imageVector = AppIcons.close(),
                contentDescription = if (onClose != null) closeDescription else null,
                modifier = closeHitModifier.size(SizeTokens.IconSizes.size16),
                tint = colors.closeIcon,
            )
        }
    }
}

/**
 * Example: `selected = true` with `Excluded` gives `ActiveExcluded`; `selected = false` with
 * `Included` gives `Inactive`.
 */
public fun visualStateFor(
    selected: Boolean,
    participation: TangleChipParticipation,
): TangleChipVisualState = when {
    participation == TangleChipParticipation.Excluded -> TangleChipVisualState.ActiveExcluded
    selected -> TangleChipVisualState.ActiveIncluded
    else -> TangleChipVisualState.Inactive
}

/**
 * Each color is the resting value unless the chip is hovered, pressed or highlighted; e.g.
 * `Inactive` with `hovered = true` picks background `tone6` instead of `tone5`. `accentIcon` is
 * null in all three states.
 */
public fun chipStyleFor(state: TangleChipVisualState, hovered: Boolean, pressedOrHighlighted: Boolean): TangleChipColors {
    val defaultInteractionState = !hovered && !pressedOrHighlighted

    fun pick(default: Color, activeStyled: Color): Color = if (defaultInteractionState) default else activeStyled

    return when (state) {
        TangleChipVisualState.Inactive -> TangleChipColors(
            background = pick(DesignColors.Background.Fill.tone5, DesignColors.Background.Fill.tone6),
            text = pick(DesignColors.Text.Label.darkPrimaryTone6, DesignColors.Text.Label.darkPrimaryTone7),
            leadingIcon = DesignColors.Icon.Accent.secondaryLight,
            closeIcon = pick(DesignColors.Icon.Tint.primaryLightTone4, DesignColors.Icon.Tint.primaryLightTone5),
            border = null,
            accentIcon = null,
        )
        // Only the background reacts to interaction here; text, leading icon and close icon keep
        // the same colors.
        TangleChipVisualState.ActiveIncluded -> TangleChipColors(
            background = pick(DesignColors.Background.Fill.tone9, DesignColors.Background.Fill.tone10),
            text = DesignColors.Text.Label.darkPrimaryTone3,
            leadingIcon = DesignColors.Icon.Accent.secondaryLight,
            closeIcon = DesignColors.Icon.Tint.primaryLightTone3,
            border = null,
            accentIcon = null,
        )
        // At rest this state has no fill, so only the dashed border outlines the chip; hovering
        // adds the `tone6` fill and switches the border to `tone2`.
        TangleChipVisualState.ActiveExcluded -> TangleChipColors(
            background = if (defaultInteractionState) null else DesignColors.Background.Fill.tone6,
            text = pick(DesignColors.Text.Label.darkPrimaryTone6, DesignColors.Text.Label.darkPrimaryTone7),
            leadingIcon = pick(DesignColors.Icon.Tint.primaryLightTone6, DesignColors.Icon.Tint.primaryLightTone5),
            closeIcon = pick(DesignColors.Icon.Tint.primaryLightTone4, DesignColors.Icon.Tint.primaryLightTone5),
            border = pick(DesignColors.Border.Outline.tone3, DesignColors.Border.Outline.tone2),
            accentIcon = null,
        )
    }
}

/**
 * Must run inside the label's `Box`, since it aligns itself to that box's end and paints over the
 * label's clipped tail.
 */
@Composable
private fun BoxScope.ParticipationToggleOverlay(
    participation: TangleChipParticipation,
    color: Color,
    iconSize: Dp,
    contentDescriptionText: String,
    onToggle: () -> Unit,
    testTag: String?,
) {
    val spacing = TangleDesignSystem.spacing
    val icon = participationIcon(participation)

    // Clicks on the gradient and the icon both trigger `onToggle`; the test tag and hand cursor go
    // on the same row.
    Row(
        modifier = InteractionModifiers.clickableNoIndication(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .then(
                    if (testTag != null) {
                        Modifier.testTag(testTag)
                    } else {
                        Modifier
                    },
                ).pointerHoverIcon(PointerIcon.Hand),
            onClick = onToggle,
            ).semantics {
                role = androidx.compose.ui.semantics.Role.Button
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gradient fades from transparent into the chip's background color.
        Box(
            modifier = Modifier
                .size(width = spacing.space16, height = iconSize)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color.Transparent, color),
                    ),
                ),
        )
        // The toggle icon is fixed at 16 and centered in a square of the chip's icon size, so on
        // Small chips it sits in a 20 square.
        Box(
            modifier = Modifier
                // Same background as the gradient's end so the icon area continues it seamlessly.
                .background(color = color)
                .size(iconSize),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                imageVector = icon,
                contentDescription = contentDescriptionText,
                modifier = Modifier.size(SizeTokens.IconSizes.size16),
                tint = DesignColors.Icon.Tint.primaryLightTone6,
            )
        }
    }
}

/**
 * The icon shows the current state (eye for included, slashed eye for excluded), while the
 * description names the opposite action.
 */
public fun participationIcon(
    participation: TangleChipParticipation,
): ImageVector = when (participation) {
    TangleChipParticipation.Included -> AppIcons.eye()
    TangleChipParticipation.Excluded -> AppIcons.eyeSlash()
}

/**
 * Returns `modifier` with the dashed rounded outline appended; the dash and size values are
 * computed once per layout size in the cache block.
 */
private fun dashedBorder(
    modifier: Modifier,
    color: Color,
    radius: Dp,
    strokeWidth: Dp,
): Modifier =
    modifier.drawWithCache {
        val strokePx = strokeWidth.toPx()
        val cornerPx = radius.toPx()
        // Dash and gap are each 4 dp converted to pixels; at density 2 this is 8 px on, 8 px off,
        // starting with a dash.
        val dashEffect = PathEffect.dashPathEffect(
            intervals = floatArrayOf(4f * density, 4f * density),
            phase = 0f,
        )
        onDrawWithContent {
            // Content is drawn first so the outline sits above the chip's fill and children.
            drawContent()
            // Inset by half the stroke so the dashed outline stays inside the bounds.
            val strokeHalf = strokePx / 2f
            // Example: a 100×40 px chip with a 2 px stroke gets a rect at (1,1) sized 98×38, and
            // the centered stroke then covers exactly 0..100 by 0..40.
            drawRoundRect(
                color = color,
                topLeft = Offset(strokeHalf, strokeHalf),
                size = Size(size.width - strokePx, size.height - strokePx),
                cornerRadius = CornerRadius(cornerPx, cornerPx),
                style = Stroke(width = strokePx, pathEffect = dashEffect),
            )
        }
    }
