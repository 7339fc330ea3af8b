package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DialogRoleTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

/**
 * The owner is claimed while the effect is active and released on dispose, so each claim is paired
 * with one release; a null owner makes both steps no-ops.
 */
private fun DisposableEffectScope.claimDecorations(decorationOwner: DecorationOwner?): DisposableEffectResult {
    decorationOwner?.claim()
    return onDispose {
        decorationOwner?.release()
    }
}

@Composable
private fun BoxWithConstraintsScope.TangleDialogSurface(
    mode: TangleDialogBodyMode,
    bodyOptions: TangleDialogBodyOptions,
    width: TangleDialogWidth,
    maxContentHeight: Dp,
    spacing: SpacingScale,
    fullWidthMax: Dp,
    modifier: Modifier,
    focusRequester: FocusRequester,
    onDismiss: () -> Unit,
    shape: Shape,
    containerColor: Color,
    borderless: Boolean,
    tokens: DialogRoleTokens,
    content: (@Composable BoxWithConstraintsScope.() -> Unit)?,
    header: TangleDialogHeader,
    headerSpacing: Dp?,
    body: (@Composable () -> Unit)?,
    footer: TangleDialogFooter?,
    footerLayout: TangleDialogFooterLayout
) {
    val scrollState = rememberScrollState()
    val layoutDirection = LocalLayoutDirection.current
    // Reported by the body once its content no longer fits the available height.
    var overflowing by remember { mutableStateOf(false) }
    // Scroll is chosen only for an Inset body that opted into scrollOnOverflow and has reported
    // overflow; a None body stays None even when overflowing, and every other case falls back to
    // Inset.
    val resolvedMode = if (mode == TangleDialogBodyMode.Inset && bodyOptions.scrollOnOverflow && overflowing) {
        ResolvedTangleDialogBodyMode.Scroll
    } else if (mode == TangleDialogBodyMode.None) {
        ResolvedTangleDialogBodyMode.None
    } else {
        ResolvedTangleDialogBodyMode.Inset
    }
    // The surface fills its available height when the width is Full, the body scrolls, or a max
    // content height was given; otherwise it wraps its content up to the constraint's maxHeight.
    val fillHeight = width == TangleDialogWidth.Full ||
        resolvedMode == ResolvedTangleDialogBodyMode.Scroll ||
        maxContentHeight != Dp.Unspecified
    val contentPadding = adjustedPadding(bodyOptions.contentPadding, resolvedMode, spacing, layoutDirection)
    val widthModifier = when (width) {
        TangleDialogWidth.Compact -> Modifier.widthIn(max = SizeTokens.Dialog.compactWidth)
        TangleDialogWidth.Standard -> Modifier.widthIn(max = SizeTokens.Dialog.standardWidth)
        TangleDialogWidth.Wide -> Modifier.widthIn(max = SizeTokens.Dialog.wideWidth)
        TangleDialogWidth.Full -> Modifier.widthIn(max = fullWidthMax)
    }
    val sizeModifier = Modifier.then(widthModifier).fillMaxWidth()
    val heightModifier = if (fillHeight) {
        // The max height cap comes before fillMaxHeight so filling stops at maxContentHeight
        // instead of taking the whole constraint.
        Modifier.heightIn(max = maxContentHeight).fillMaxHeight()
    } else {
        Modifier.heightIn(max = maxHeight)
    }
    // Focus modifiers come before onKeyEvent so the surface can take focus and receive the Escape
    // key; clip comes before background so the fill follows the shape.
    val surfaceModifier = modifier.then(sizeModifier)
        .then(heightModifier)
        .focusRequester(focusRequester)
        .focusable()
        .onKeyEvent { event ->
            // Escape dismisses the dialog.
            if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                onDismiss()
                // The event is consumed only for an Escape key-down; every other key is passed on.
                true
            } else {
                false
            }
        }
        .clip(shape)
        .background(containerColor)
    val borderModifier = if (borderless) {
        Modifier
    } else {
        // The border is drawn with the same shape as the clip so its outline matches the rounded
        // surface.
        Modifier.border(TangleDesignSystem.sizes.borderWidth, tokens.borderColor, shape)
    }
    Box(
        modifier = surfaceModifier.then(borderModifier)
            .semantics { dialog() }
            .testTag("ui-shell:dialog")
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
        ) {
            val title = header.title
            val subtitle = header.annotatedDescription ?: header.description?.let { AnnotatedString(it) }
            DialogHeader(title, subtitle, resolvedMode, headerSpacing)
            if (body != null) {
                // The overflow callback is passed whenever scrolling is allowed, not only once it
                // is active, so an Inset body can report overflow and switch the mode to Scroll on
                // the next composition.
                dialogBody(
                    this,
                    resolvedMode,
                    fillHeight,
                    scrollState,
                    contentPadding,
                    mode == TangleDialogBodyMode.Inset && bodyOptions.scrollOnOverflow,
                    bodyOptions.ownsScroll,
                    { overflowing = it },
                    body
                )
            }
            if (footer != null) {
                DialogFooter(footerLayout, footer, resolvedMode)
            }
        }
        if (header.showCloseButton) {
            // The close button is placed inside the Box on top of the Column so it overlays the
            // header's top-end corner instead of taking space in the layout.
            TangleIconButton(
                onDismiss,
                Modifier.align(Alignment.TopEnd).padding(spacing.medium),
                AppIcons.close,
                "Close dialog",
                TangleIconButtonSize.ExtraSmall,
                TangleButtonAppearance.Ghost,
                TangleButtonTone.Neutral
            )
        }
    }
    // Extra content is invoked in the outer constraints scope after the surface, so it is placed
    // as a sibling of the dialog rather than inside it.
    content?.invoke(this)
}
