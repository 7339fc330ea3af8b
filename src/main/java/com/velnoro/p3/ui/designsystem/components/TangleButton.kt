/*
 * Draws the design system's text and icon-only buttons. The public composables read hover and
 * press state from a MutableInteractionSource and turn it into a ButtonVisualState. The private
 * content composables then map size to icon size, padding and type style, and get colors for that
 * state from buttonColors. ButtonContainer wraps the content and attaches click handling, hover
 * tracking, the pointer icon and accessibility semantics, all sharing the same interaction source
 * so the state read back matches what the container reports. While loading, the content is kept
 * but made invisible with alpha 0, a rotating spinner is drawn over it, and the container drops
 * its click handling.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource

import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.LocalChromeLocal
import com.velnoro.player.ui.shell.compact.LocalSheetExpanded
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleCombinedClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.button_loading

/**
 * A text button. Callers name the text [label] or [text], and the leading icon [leadingIcon] or
 * [icon]; the first one given is used.
 */
@Composable
fun TangleButton(
    label: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: TangleButtonSize = TangleButtonSize.Small,
    appearance: TangleButtonAppearance = TangleButtonAppearance.Filled,
    tone: TangleButtonTone = TangleButtonTone.Brand,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    showLeadingIcon: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    singleLine: Boolean = true,
    overflow: TextOverflow = TextOverflow.Clip,
    alignment: Alignment = Alignment.Center,
    color: Color? = null,
    text: String? = null,
    icon: ImageVector? = null,
) {
    // This source is passed down to ButtonContainer, where hoverable and the click modifier report
    // into it, so the hover and press states read back here follow the real pointer.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    // The chrome local is only read while the button is pressed.
    val pressedInCompact = isPressed && LocalChromeLocal.current == ShellChrome.Compact
    // If both label and text are given, label is used, and if neither is given the text is empty;
    // for the leading icon, icon is checked before leadingIcon.
    val describedContent = TangleButtonContentSnapshot(
        text = label ?: text.orEmpty(),
        leadingIcon = icon ?: leadingIcon,
        trailingIcon = trailingIcon
    )
    // While loading, the content captured before loading started stays on screen.
    var displayedContent by remember { mutableStateOf(describedContent) }
    // SideEffect runs only after a composition is applied, so the remembered snapshot tracks the
    // props only on frames where loading is false. Example: the label is "Save", then loading
    // becomes true together with the label "Saving"; the snapshot still holds "Save", so the
    // hidden row keeps measuring "Save".
    if (!loading) {
        SideEffect { displayedContent = describedContent }
    }
    // Outside loading the fresh props are used directly, so no frame waits for the SideEffect to
    // copy them.
    val content = if (loading) displayedContent else describedContent
    TangleButtonContent(
        label = content.text,
        onClick = onClick,
        modifier = modifier,
        size = size,
        appearance = appearance,
        tone = tone,
        leadingIcon = content.leadingIcon,
        trailingIcon = content.trailingIcon,
        enabled = enabled,
        loading = loading,
        showLeadingIcon = showLeadingIcon,
        maxLines = maxLines,
        singleLine = singleLine,
        overflow = overflow,
        alignment = alignment,
        color = color,
        state = when {
            // Disabled takes priority over everything, including loading. Loading has no state of
            // its own: hover, or a press under Compact chrome, still gives Hover, because clicks
            // are blocked in ButtonContainer rather than through the colors.
            !enabled -> ButtonVisualState.Disabled
            loading && (isHovered || pressedInCompact) -> ButtonVisualState.Hover
            loading -> ButtonVisualState.Default
            isHovered || pressedInCompact -> ButtonVisualState.Hover
            else -> ButtonVisualState.Default
        },
        interactionSource = interactionSource
    )
}

/**
 * Icon-only button. The caller may pass its own interactionSource, so hover and press can also be
 * observed or driven from outside; forceShowContent gives Hover colors regardless of the pointer.
 */
@Composable
fun TangleIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = AppIcons.placeholder(),
    contentDescription: String?,
    size: TangleIconButtonSize = TangleIconButtonSize.Small,
    appearance: TangleButtonAppearance = TangleButtonAppearance.Filled,
    tone: TangleButtonTone = TangleButtonTone.Brand,
    enabled: Boolean = true,
    loading: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    forceShowContent: Boolean = false
) {
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    // The chrome local is only read while the button is pressed.
    val pressedInCompact = isPressed && LocalChromeLocal.current == ShellChrome.Compact
    TangleIconButtonContent(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier,
        icon = icon,
        contentDescription = contentDescription,
        size = size,
        appearance = appearance,
        tone = tone,
        enabled = enabled,
        loading = loading,
        state = when {
            !enabled -> ButtonVisualState.Disabled
            // Example: enabled, not loading, no pointer over the button, forceShowContent true
            // gives ButtonVisualState.Hover.
            loading && (isHovered || forceShowContent || pressedInCompact) -> ButtonVisualState.Hover
            loading -> ButtonVisualState.Default
            isHovered || forceShowContent || pressedInCompact -> ButtonVisualState.Hover
            else -> ButtonVisualState.Default
        },
        interactionSource = interactionSource
    )
}

/**
 * Turns the size into tokens before drawing. Example: Small gives a size20 icon, 12 horizontal and
 * 6 vertical padding, and uiSmSemiBold text.
 */
@Composable
private fun TangleButtonContent(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    size: TangleButtonSize,
    appearance: TangleButtonAppearance,
    tone: TangleButtonTone,
    leadingIcon: ImageVector?,
    color: Color?,
    trailingIcon: ImageVector?,
    enabled: Boolean,
    loading: Boolean,
    showLeadingIcon: Boolean,
    maxLines: Int,
    singleLine: Boolean,
    overflow: TextOverflow,
    alignment: Alignment,
    state: ButtonVisualState,
    interactionSource: MutableInteractionSource
) {
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    val typography = TangleDesignSystem.typography
    // Colors depend on the state, so a hover or press in Compact chrome recomposes the button with
    // different colors.
    val colors = buttonColors(appearance, tone, state)
    val shape = RoundedCornerShape(radii.spacingLg)
    val iconSize = when (size) {
        TangleButtonSize.ExtraSmall -> SizeTokens.IconSizes.size16
        TangleButtonSize.Small -> SizeTokens.IconSizes.size20
        TangleButtonSize.Medium -> SizeTokens.IconSizes.size24
    }
    val horizontalPadding = when (size) {
        TangleButtonSize.ExtraSmall -> spacing.space8
        TangleButtonSize.Small -> spacing.space12
        TangleButtonSize.Medium -> spacing.space20
    }
    val verticalPadding = when (size) {
        TangleButtonSize.ExtraSmall -> spacing.space4
        TangleButtonSize.Small -> spacing.space6
        TangleButtonSize.Medium -> spacing.space12
    }
    // The Link appearance drops all padding, so its text sits flush like an inline link. Every
    // other appearance uses the size-based padding.
    val padding = if (appearance == TangleButtonAppearance.Link) {
        PaddingValues(spacing.space0)
    } else {
        PaddingValues(horizontal = horizontalPadding, vertical = verticalPadding)
    }
    val textStyle = when (size) {
        TangleButtonSize.ExtraSmall -> typography.uiXsSemiBold
        TangleButtonSize.Small -> typography.uiSmSemiBold
        TangleButtonSize.Medium -> typography.uiMdSemiBold
    }
    ButtonContainer(
        onClick = onClick,
        enabled = enabled,
        loading = loading,
        interactionSource = interactionSource,
        shape = shape,
        color = colors.background,
        modifier = modifier,
        alignment = alignment
    ) {
        Box(contentAlignment = alignment) {
            // Alpha 0 hides the row but keeps its measured size, so the button does not shrink
            // when the spinner takes the content's place. Medium uses no gap between children
            // because its text carries space8 padding itself; the smaller sizes use a space2 gap
            // plus space2 text padding.
            Row(
                modifier = Modifier
                    .padding(padding)
                    .alpha(if (loading) 0f else 1f),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    if (size == TangleButtonSize.Medium) spacing.space0 else spacing.space2
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (showLeadingIcon && !loading) {
                    ButtonLoadingSpinner(
                        size = iconSize,
                        color = colors.icon
                    )
                } else if (leadingIcon != null) {
                    TangleIcon(
                        imageVector = leadingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = color ?: colors.icon
                    )
                }
                TangleText(
                    text = label,
                    modifier = Modifier.padding(horizontal = if (size == TangleButtonSize.Medium) spacing.space8 else spacing.space2),
                    style = textStyle,
                    color = colors.text,
                    maxLines = maxLines,
                    softWrap = !singleLine,
                    overflow = overflow
                )
                if (trailingIcon != null) {
                    TangleIcon(
                        imageVector = trailingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = colors.icon
                    )
                }
            }

            // The spinner is drawn in the same Box as the hidden row and aligned the same way. It
            // uses the icon size for this button size, so it matches the size of an icon.
            if (loading) {
                ButtonLoadingSpinner(
                    size = iconSize,
                    color = colors.icon
                )
            }
        }
    }
}

/**
 * Chooses padding and icon size from the icon button size, then always opens the container with
 * inCompactSheet set. Icon buttons therefore always take the tangleIconClickable path and can
 * receive the expanded-sheet hit area.
 */
@Composable
private fun TangleIconButtonContent(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier,
    icon: ImageVector,
    contentDescription: String?,
    size: TangleIconButtonSize,
    appearance: TangleButtonAppearance,
    tone: TangleButtonTone,
    enabled: Boolean,
    loading: Boolean,
    state: ButtonVisualState,
    interactionSource: MutableInteractionSource
) {
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    val colors = buttonColors(appearance, tone, state)
    val padding = if (appearance == TangleButtonAppearance.Link) {
        spacing.space0
    } else {
        when (size) {
            TangleIconButtonSize.ExtraSmall -> spacing.space4
            TangleIconButtonSize.Small -> spacing.space6
            TangleIconButtonSize.Medium -> spacing.space10
        }
    }
    // Small and Medium share a size20 icon and differ only in padding. Example: Medium is 20 plus
    // 10 on each side, 40 across, and Small is 20 plus 6 on each side, 32 across, before any
    // minimum size applies.
    val iconSize = when (size) {
        TangleIconButtonSize.ExtraSmall -> SizeTokens.IconSizes.size16
        TangleIconButtonSize.Small,
        TangleIconButtonSize.Medium -> SizeTokens.IconSizes.size20
    }
    val shape = RoundedCornerShape(radii.spacingLg)

    ButtonContainer(
        onClick = onClick,
        onLongClick = onLongClick,
        enabled = enabled,
        loading = loading,
        interactionSource = interactionSource,
        shape = shape,
        color = colors.background,
        modifier = modifier,
        inCompactSheet = true
    ) {
        Box(contentAlignment = Alignment.Center) {
            TangleIcon(
                imageVector = icon,
                modifier = Modifier
                    .padding(padding)
                    .size(iconSize)
                    .alpha(if (loading) 0f else 1f),
                tint = colors.icon,
                contentDescription = contentDescription
            )
            if (loading) {
                ButtonLoadingSpinner(
                    size = iconSize,
                    color = colors.icon
                )
            }
        }
    }
}

/**
 * Rotates the circle-notch icon from 0 to 360 degrees every 1000 ms with linear easing, restarting
 * each turn.
 */
@Composable
private fun ButtonLoadingSpinner(
    size: androidx.compose.ui.unit.Dp,
    color: Color
) {
    val transition = rememberInfiniteTransition("button-loading-spinner")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_000, easing = LinearEasing)
        ),
        label = "button-loading-spinner-rotation"
    )
    // The rotation is read inside the graphicsLayer block, so each animation frame updates the
    // layer without recomposing this composable.
    TangleIcon(
        imageVector = AppIcons.circleNotch(),
        modifier = Modifier
            .size(size)
            .graphicsLayer { rotationZ = rotation },
        tint = color,
        contentDescription = null
    )
}

/**
 * Shared wrapper for both button kinds. It places the caller's modifier first, then adds click
 * handling, an optional hit area, clipping, background, hover tracking, the pointer icon and
 * semantics, and centers the content using the given alignment.
 */
@Composable
fun ButtonContainer(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean,
    loading: Boolean,
    interactionSource: MutableInteractionSource,
    shape: androidx.compose.ui.graphics.Shape,
    color: Color?,
    modifier: Modifier,
    alignment: Alignment = Alignment.Center,
    inCompactSheet: Boolean = false,
    content: @Composable () -> Unit
) {
    // Loading counts as disabled for clicks, the hand cursor and semantics, but hoverable below
    // uses plain enabled. Hover is therefore still tracked while loading, which is how a loading
    // button can show Hover colors.
    val effectiveEnabled = enabled && !loading
    // The string is read here because the semantics block is not composable and cannot call
    // stringResource.
    val buttonLoadingDescription = stringResource(Res.string.button_loading)
    // At most one click modifier is built, and none when not effectively enabled. The
    // compact-sheet variant takes priority over the combined-click choice, and the combined one is
    // used only when a long-click handler exists.
    val interactiveModifier = if (effectiveEnabled) {
        if (inCompactSheet) {
            Modifier.tangleIconClickable(
                enabled = enabled,
                interactionSource = interactionSource,
                onLongClick = onLongClick,
                onClick = onClick
            )
        } else if (onLongClick != null) {
            Modifier.tangleCombinedClickable(
                enabled = enabled,
                role = Role.Button,
                interactionSource = interactionSource,
                onLongClick = onLongClick,
                onClick = onClick
            )
        } else {
            Modifier.tangleClickable(
                enabled = enabled,
                role = Role.Button,
                interactionSource = interactionSource,
                onClick = onClick
            )
        }
    } else {
        Modifier
    }
    // LocalSheetExpanded is read only for compact-sheet buttons; all others count as not expanded.
    val sheetExpanded = if (inCompactSheet) {
        LocalSheetExpanded.current
    } else {
        false
    }
    // Modifier order matters here. For compact-sheet buttons the click modifier sits before the
    // hit area and the clip, outside the clipped shape. For all other buttons it comes after clip,
    // background and hoverable.
    Box(
        modifier = modifier
            .defaultMinSize()
            .then(
                if (inCompactSheet) {
                    interactiveModifier
                } else {
                    Modifier
                }
            )
            .then(
                if (sheetExpanded) {
                    Modifier.compactHitArea()
                } else {
                    Modifier
                }
            )
            .clip(shape)
            .then(
                if (color != null) Modifier.background(color)
                else Modifier
            )
            .hoverable(interactionSource = interactionSource, enabled = enabled)
            .then(
                if (effectiveEnabled) Modifier.pointerHoverIcon(PointerIcon.Hand)
                else Modifier
            )
            .then(
                if (inCompactSheet) {
                    Modifier
                } else {
                    interactiveModifier
                }
            )
            .semantics {
                role = Role.Button
                if (!effectiveEnabled) {
                    disabled()
                }
                if (loading) {
                    progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                    stateDescription = buttonLoadingDescription
                }
            },
        contentAlignment = alignment
    ) {
        content()
    }
}

/**
 * Resolves the background, text and icon colors. Disabled returns early with the shared disabled
 * set, otherwise tone and appearance pick a semantic set whose hover variants are used when
 * present. Ghost and Link share the ghost set, and the destructive Tonal, Ghost and Link
 * appearances share destructiveSubtle.
 */
@Composable
fun buttonColors(
    appearance: TangleButtonAppearance,
    tone: TangleButtonTone,
    state: ButtonVisualState
): TangleButtonColors {
    val cardColors = SemanticColors.CardColors
    val disabledColors = cardColors.disabled

    // Disabled Filled and Tonal keep a disabled background, while disabled Ghost and Link have
    // none.
    if (state == ButtonVisualState.Disabled) {
        return TangleButtonColors(
            background = when (appearance) {
                TangleButtonAppearance.Filled,
                TangleButtonAppearance.Tonal -> disabledColors.background
                TangleButtonAppearance.Ghost,
                TangleButtonAppearance.Link -> null
            },
            text = disabledColors.text,
            icon = disabledColors.icon
        )
    }

    val semantic = when (tone) {
        TangleButtonTone.Brand -> when (appearance) {
            TangleButtonAppearance.Filled -> cardColors.brandFilled
            TangleButtonAppearance.Tonal -> cardColors.brandTonal
            TangleButtonAppearance.Ghost,
            TangleButtonAppearance.Link -> cardColors.brandGhost
        }
        TangleButtonTone.Neutral -> when (appearance) {
            TangleButtonAppearance.Filled -> cardColors.neutralFilled
            TangleButtonAppearance.Tonal -> cardColors.neutralTonal
            TangleButtonAppearance.Ghost,
            TangleButtonAppearance.Link -> cardColors.neutralGhost
        }
        TangleButtonTone.Destructive -> when (appearance) {
            TangleButtonAppearance.Filled -> cardColors.destructiveFilled
            TangleButtonAppearance.Tonal,
            TangleButtonAppearance.Ghost,
            TangleButtonAppearance.Link -> cardColors.destructiveSubtle
        }
    }

    // Example: a Destructive Tonal button in Default gets the danger subtleBackground, and on
    // Hover it gets destructiveSubtle's backgroundHover, or its background when that is null.
    val background = when (appearance) {
        TangleButtonAppearance.Filled -> {
            when (state) {
                ButtonVisualState.Hover -> semantic.backgroundHover ?: semantic.background
                else -> semantic.background
            }
        }
        TangleButtonAppearance.Tonal -> {
            when {
                tone == TangleButtonTone.Destructive && state != ButtonVisualState.Hover ->
                    SemanticColors.IconColors.DangerColors.subtleBackground
                state == ButtonVisualState.Hover -> semantic.backgroundHover ?: semantic.background
                else -> semantic.background
            }
        }
        // Ghost paints only on Hover, and then only when the set defines backgroundHover.
        // Otherwise it stays transparent.
        TangleButtonAppearance.Ghost -> {
            when (state) {
                ButtonVisualState.Hover -> semantic.backgroundHover
                else -> null
            }
        }
        TangleButtonAppearance.Link -> null
    }

    // Text and icon switch to their hover variants only in Hover, falling back to the base colors
    // when a variant is null.
    return TangleButtonColors(
        background = background,
        text = if (state == ButtonVisualState.Hover) semantic.textHover ?: semantic.text else semantic.text,
        icon = if (state == ButtonVisualState.Hover) semantic.iconHover ?: semantic.icon else semantic.icon
    )
}
