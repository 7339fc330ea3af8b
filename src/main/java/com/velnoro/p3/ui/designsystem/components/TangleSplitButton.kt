/*
 * Draws a split button made of two joined segments. The labelled segment runs the caller's action,
 * and the caret segment opens or closes a popover menu anchored to the button. Each segment works
 * out its own visual state from `enabled` and hover. It maps the split-button appearance and tone
 * onto the shared button colors, then draws through a common container using mirror-image corner
 * shapes. The top-level composable holds the open flag, which is cleared by the popup's dismiss
 * request or by the dismiss callback passed to the menu content.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * Split button with a primary action segment and a menu segment that opens a popover.
 */
@Composable
fun TangleSplitButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: TangleButtonSize = TangleButtonSize.Small,
    appearance: TangleSplitButtonAppearance = TangleSplitButtonAppearance.Filled,
    tone: TangleSplitButtonTone = TangleSplitButtonTone.Brand,
    icon: ImageVector = AppIcons.placeholder,
    menuContentDescription: String = "Open menu",
    enabled: Boolean = true,
    testTag: String? = null,
    menuContent: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
    // Kept with `remember` rather than `rememberSaveable`, so the menu comes back closed whenever
    // this composable leaves composition and returns.
    var isMenuOpen by remember { mutableStateOf(false) }
    val spacing = TangleDesignSystem.spacing
    val density = LocalDensity.current
    // The design-system gap is turned into whole pixels at the current density, and the position
    // provider takes it in that form.
    val verticalGapPx = with(density) {
        spacing.space8.roundToPx()
    }
    // The provider is built again only when the pixel gap changes, for example after a density
    // change, not on every recomposition.
    val popoverPositionProvider = remember(verticalGapPx) {
        AnchoredPopupPositionProvider(gapPx = verticalGapPx)
    }

    // A test tag is added only when one is given, and the segments and popover take their own tags
    // from this same base value.
    Box(
        modifier = modifier.then(
            if (testTag != null) Modifier.testTag(testTag) else Modifier,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Top alignment keeps both segments lined up along their top edge even when their measured
        // heights differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space2),
            verticalAlignment = Alignment.Top,
        ) {
            // The primary segment receives the caller's `onClick` directly and has no effect on
            // the menu state.
            SplitButtonLabelSegment(
                label = label,
                onClick = onClick,
                size = size,
                appearance = appearance,
                tone = tone,
                icon = icon,
                enabled = enabled,
                testTag = testTag?.let { "$it:primary" },
            )
            // The caret segment flips the flag, so tapping it while the menu is open closes the
            // menu; `expanded` drives the caret's rotation.
            SplitButtonMenuSegment(
                onClick = { isMenuOpen = !isMenuOpen },
                expanded = isMenuOpen,
                size = size,
                appearance = appearance,
                tone = tone,
                contentDescription = menuContentDescription,
                enabled = enabled,
                testTag = testTag?.let { "$it:menu" },
            )
        }

        // Both conditions must hold. If `enabled` turns false while the menu is open, the popup
        // disappears but the flag stays true, so enabling the button again shows the menu again.
        if (isMenuOpen && enabled) {
            // Outside clicks and other dismiss requests go through `onDismissRequest`, which is
            // the only path besides the content callback that clears the flag.
            Popup(
                popupPositionProvider = popoverPositionProvider,
                onDismissRequest = { isMenuOpen = false },
                properties = PopupProperties(
                    focusable = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                // The popover tag follows the same `base:suffix` pattern as the `:primary` and
                // `:menu` segment tags.
                val popoverTestTag = testTag?.let { "$it:popover" }
                TanglePopoverSurface(
                    testTag = popoverTestTag,
                ) {
                    // Menu items can call this after a selection, which has the same effect as an
                    // outside click.
                    val menuDismiss = { isMenuOpen = false }
                    menuContent(menuDismiss)
                }
            }
        }
    }
}

/**
 * The leading segment shows an optional icon and the label, with sizing chosen by `size`. For
 * example, Small gives a 20 icon, space12 by space6 padding and `uiSmSemiBold` text.
 */
@Composable
private fun SplitButtonLabelSegment(
    label: String,
    onClick: () -> Unit,
    size: TangleButtonSize,
    appearance: TangleSplitButtonAppearance,
    tone: TangleSplitButtonTone,
    icon: ImageVector?,
    enabled: Boolean,
    testTag: String?,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // Each segment has its own interaction source, so hovering one segment changes only that
    // segment's colors.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val state = buttonVisualState(
        enabled = enabled,
        interactionHovered = isHovered,
    )
    // These colors are used for the icon and text tints, and `SplitButtonSegment` works out the
    // background again from the same three inputs.
    val colors = splitButtonColors(appearance, tone, state)
    val iconSize = when (size) {
        TangleButtonSize.ExtraSmall -> SizeTokens.IconSizes.size16
        TangleButtonSize.Small -> SizeTokens.IconSizes.size20
        TangleButtonSize.Medium -> SizeTokens.IconSizes.size24
    }
    val contentPadding = when (size) {
        TangleButtonSize.ExtraSmall -> PaddingValues(
            horizontal = spacing.space8,
            vertical = spacing.space4,
        )
        TangleButtonSize.Small -> PaddingValues(
            horizontal = spacing.space12,
            vertical = spacing.space6,
        )
        TangleButtonSize.Medium -> PaddingValues(
            horizontal = spacing.space20,
            vertical = spacing.space12,
        )
    }
    val textStyle = when (size) {
        TangleButtonSize.ExtraSmall -> typography.uiXsSemiBold
        TangleButtonSize.Small -> typography.uiSmSemiBold
        TangleButtonSize.Medium -> typography.uiMdSemiBold
    }
    // `expandedEnd = true` puts the large radius on the outer start corners and the small radius
    // on the inner end edge that faces the menu segment.
    val shape = splitButtonShape(expandedEnd = true)
    SplitButtonSegment(
        onClick = onClick,
        enabled = enabled,
        interactionSource = interactionSource,
        shape = shape,
        appearance = appearance,
        tone = tone,
        state = state,
        testTag = testTag,
    ) {
        Row(
            modifier = Modifier.padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The public entry always passes a non-null icon, so this branch is skipped only when
            // this function is called directly with null.
            if (icon != null) {
                TangleIcon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = colors.icon,
                )
            }
            // This extra space2 horizontal padding adds to the row's padding, which widens the
            // label's inset beyond the icon gap.
            TangleText(
                text = label,
                modifier = Modifier.padding(horizontal = spacing.space2),
                style = textStyle,
                color = colors.text,
            )
        }
    }
}

/**
 * The trailing segment shows only a caret icon. Its single padding value for each size equals the
 * label segment's vertical padding, and its icon sizes match that segment's.
 */
@Composable
private fun SplitButtonMenuSegment(
    onClick: () -> Unit,
    expanded: Boolean,
    size: TangleButtonSize,
    appearance: TangleSplitButtonAppearance,
    tone: TangleSplitButtonTone,
    contentDescription: String,
    enabled: Boolean,
    testTag: String?,
) {
    val spacing = TangleDesignSystem.spacing
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val state = buttonVisualState(
        enabled = enabled,
        interactionHovered = isHovered,
    )
    val colors = splitButtonColors(appearance, tone, state)
    val contentPadding = when (size) {
        TangleButtonSize.ExtraSmall -> spacing.space4
        TangleButtonSize.Small -> spacing.space6
        TangleButtonSize.Medium -> spacing.space12
    }
    val iconSize = when (size) {
        TangleButtonSize.ExtraSmall -> SizeTokens.IconSizes.size16
        TangleButtonSize.Small -> SizeTokens.IconSizes.size20
        TangleButtonSize.Medium -> SizeTokens.IconSizes.size24
    }
    // Turns the caret 180 degrees over 80 ms when the menu opens and turns it back when it closes;
    // the animation is driven only by `expanded`.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(
            durationMillis = 80,
            easing = MotionTokens.Easings.emphasizedEasing,
        ),
    )
    // `expandedEnd = false` is the mirror of the label shape, with small inner start corners and
    // large outer end corners.
    val shape = splitButtonShape(expandedEnd = false)
    SplitButtonSegment(
        onClick = onClick,
        enabled = enabled,
        interactionSource = interactionSource,
        shape = shape,
        appearance = appearance,
        tone = tone,
        state = state,
        testTag = testTag,
    ) {
        TangleIcon(
            imageVector = AppIcons.caretDown,
            contentDescription = contentDescription,
            modifier = Modifier
                .padding(contentPadding)
                .size(iconSize)
                .rotate(rotation),
            tint = colors.icon,
        )
    }
}

/**
 * Both segments share this wrapper; it always passes `loading = false`, so neither segment shows a
 * loading state.
 */
@Composable
private fun SplitButtonSegment(
    onClick: () -> Unit,
    enabled: Boolean,
    interactionSource: MutableInteractionSource,
    shape: Shape,
    appearance: TangleSplitButtonAppearance,
    tone: TangleSplitButtonTone,
    state: ButtonVisualState,
    testTag: String?,
    content: @Composable () -> Unit,
) {
    // The background color is derived here from appearance, tone and state rather than passed in,
    // so it stays in step with the tints each segment computes.
    ButtonContainer(
        onClick = onClick,
        enabled = enabled,
        loading = false,
        interactionSource = interactionSource,
        shape = shape,
        color = splitButtonColors(appearance, tone, state).background,
        modifier = if (testTag != null) Modifier.testTag(testTag) else Modifier,
        content = content,
    )
}

@Composable
private fun splitButtonShape(expandedEnd: Boolean): RoundedCornerShape {
    val radii = TangleDesignSystem.radii
    return if (expandedEnd) {
        RoundedCornerShape(
            topStart = radii.spacingLg,
            topEnd = radii.spacingXs,
            bottomEnd = radii.spacingXs,
            bottomStart = radii.spacingLg,
        )
    } else {
        RoundedCornerShape(
            topStart = radii.spacingXs,
            topEnd = radii.spacingLg,
            bottomEnd = radii.spacingLg,
            bottomStart = radii.spacingXs,
        )
    }
}

/**
 * Disabled wins over hover, so a disabled segment under the pointer resolves to Disabled, not
 * Hover.
 */
private fun buttonVisualState(
    enabled: Boolean,
    interactionHovered: Boolean,
): ButtonVisualState = when {
    !enabled -> ButtonVisualState.Disabled
    interactionHovered -> ButtonVisualState.Hover
    else -> ButtonVisualState.Default
}

/**
 * Maps the split-button enums one to one onto the general button enums. The `when` expressions are
 * exhaustive, so a new appearance or tone value will not compile until it is mapped here.
 */
@Composable
private fun splitButtonColors(
    appearance: TangleSplitButtonAppearance,
    tone: TangleSplitButtonTone,
    state: ButtonVisualState,
): TangleButtonColors = buttonColors(
    appearance = when (appearance) {
        TangleSplitButtonAppearance.Filled -> TangleButtonAppearance.Filled
        TangleSplitButtonAppearance.Tonal -> TangleButtonAppearance.Tonal
    },
    tone = when (tone) {
        TangleSplitButtonTone.Brand -> TangleButtonTone.Brand
        TangleSplitButtonTone.Neutral -> TangleButtonTone.Neutral
    },
    state = state,
)
