package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold

// Footer of the compact dialog: a divider line above the footer actions.
@Composable
private fun CompactDialogFooter(
    layout: TangleDialogFooterLayout,
    footer: TangleDialogFooter,
    bodyMode: ResolvedTangleDialogBodyMode,
) {
    val spacing = TangleDesignSystem.spacing
    // This is true only when both actions are present. A single action or no action gives false.
    val hasBothActions = footer.primaryAction != null && footer.secondaryAction != null
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    top = if (bodyMode == ResolvedTangleDialogBodyMode.Scroll) spacing.space4 else spacing.space24,
                ),
    ) {
        // This is a thin full-width divider drawn above the actions.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.strokes.thin)
                    .background(DesignColors.Neutral.Border.subtle),
        )
        // BoxWithConstraints gives the actions access to the available width.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            CompactDialogFooterActions(
                spacing = spacing,
                hasBothActions = hasBothActions,
                layout = layout,
                footer = footer,
            )
        }
    }
}

/**
 * This is the default body padding, used only when the caller passed no contentPadding. None
 * applies no padding at all.
 */
private fun modePadding(
    mode: ResolvedTangleDialogBodyMode,
    spacing: SpacingScale,
): PaddingValues =
    when (mode) {
        ResolvedTangleDialogBodyMode.Inset -> PaddingValues(horizontal = spacing.space24)
        ResolvedTangleDialogBodyMode.Scroll ->
            PaddingValues(
                horizontal = spacing.space24,
                vertical = spacing.space12,
            )
        ResolvedTangleDialogBodyMode.None -> PaddingValues()
    }

private fun adjustedPadding(
    source: PaddingValues?,
    mode: ResolvedTangleDialogBodyMode,
    spacing: SpacingScale,
    direction: LayoutDirection,
): PaddingValues =
    source?.let { values ->
        if (mode == ResolvedTangleDialogBodyMode.Scroll) {
            // In Scroll mode, 12 extra units are added to the top and bottom of caller padding.
            // For example, a caller top of 8 with space12 = 12 gives a top of 20. Start and end
            // are resolved against the layout direction, so RTL keeps the caller's sides.
            PaddingValues(
                start = values.calculateStartPadding(direction),
                top = values.calculateTopPadding() + spacing.space12,
                end = values.calculateEndPadding(direction),
                bottom = values.calculateBottomPadding() + spacing.space12,
            )
        } else {
            // Outside Scroll mode, caller padding is used exactly as given, with no mode padding
            // merged in.
            values
        }
    } ?: modePadding(mode, spacing)

// ── Internal compact variant ────────────────────────────────────────────────

@Suppress("CyclomaticComplexMethod", "LongParameterList", "LongMethod")
@Composable
private fun CompactTangleDialog(
    header: TangleDialogHeader,
    onDismiss: () -> Unit,
    modifier: Modifier,
    titleBarMinHeight: Dp?,
    initialFocus: FocusRequester?,
    width: TangleDialogWidth,
    bodyMode: TangleDialogBodyMode,
    footerLayout: TangleDialogFooterLayout,
    footer: TangleDialogFooter?,
    insets: TangleDialogInsetOptions,
    dismissOnBackdrop: Boolean,
    scrimOpacity: ULong,
    titleEnd: @Composable BoxScope.() -> Unit,
    bodyContent: @Composable () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    val layoutDir = LocalLayoutDirection.current
    val scrollState = rememberScrollState()
    val isAdaptiveMeasured = remember { mutableStateOf(false) }

    val resolvedMode =
        when {
            // Inset becomes Scroll only after the body has reported a non-zero height. That height
            // is written by onSizeChanged below, so the first composition always uses Inset. The
            // mode can change one frame later.
            bodyMode == TangleDialogBodyMode.Inset &&
                insets.promoteToScrollWhenAdaptive && isAdaptiveMeasured.readBooleanState() ->
                ResolvedTangleDialogBodyMode.Scroll
            bodyMode == TangleDialogBodyMode.None -> ResolvedTangleDialogBodyMode.None
            else -> ResolvedTangleDialogBodyMode.Inset
        }

    // Full width also forces a full-screen sheet height.
    val isFull = width == TangleDialogWidth.Full
    val sheetHeight = if (isFull) CompactSheetHeight.FullScreen else CompactSheetHeight.Content
    // The column fills the sheet height for full-width dialogs or a scrolling body. Otherwise it
    // only fills the width, so Content-height sheets wrap the body.
    val scrollHeightFill = isFull || resolvedMode == ResolvedTangleDialogBodyMode.Scroll
    val resolvedContentPadding = adjustedPadding(insets.contentPadding, resolvedMode, spacing, layoutDir)

    // Request initial focus once, if a focus requester was given.
    LaunchedEffect(Unit) {
        initialFocus?.requestFocus()
    }

    CompactSheetScaffold(
        onDismiss = onDismiss,
        modifier = modifier.testTag("ui-shell:dialog"),
        height = sheetHeight,
        dismissOnBackPress = dismissOnBackdrop,
        scrimOpacity = scrimOpacity,
        titleContent = {
            Column(modifier = Modifier.fillMaxWidth()) {
                TangleDialogTitleBar(
                    header = header,
                    bodyMode = resolvedMode,
                    titleBarMinHeight = titleBarMinHeight,
                    onDismiss = onDismiss,
                )
            }
        },
        footerContent = footer?.let { f ->
            @Composable {
                CompactDialogFooter(
                    layout = footerLayout,
                    footer = f,
                    bodyMode = resolvedMode,
                )
            }
        },
        titleEnd = titleEnd,
        body = {
            Box {
                val innerColumnModifier =
                    if (scrollHeightFill) {
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                    } else {
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(scrollState)
                    }
                Column(
                    modifier =
                        innerColumnModifier
                            .padding(resolvedContentPadding)
                            .then(
                                if (bodyMode != TangleDialogBodyMode.None &&
                                    insets.promoteToScrollWhenAdaptive
                                ) {
                                    // This feeds isAdaptiveMeasured, which drives resolvedMode
                                    // above. Writing the flag changes the padding applied to this
                                    // same Column, which triggers another measure. The write is
                                    // idempotent for an unchanged height, so it settles after one
                                    // flip.
                                    Modifier.onSizeChanged { size ->
                                        isAdaptiveMeasured.writeBooleanState(size.height > 0)
                                    }
                                } else {
                                    Modifier
                                },
                            ),
                    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
                ) {
                    bodyContent()
                }
            }
        },
    )
}

// ── Compact bare variant ────────────────────────────────────────────────────

@Composable
private fun CompactTangleBareDialog(
    onDismiss: () -> Unit,
    modifier: Modifier,
    dismissOnBackdrop: Boolean,
    closeButtonAppearance: TangleButtonAppearance,
    content: @Composable () -> Unit,
) {
    // The bare variant is always full-screen and has no title or footer slots.
    CompactSheetScaffold(
        onDismiss = onDismiss,
        modifier = modifier.testTag("ui-shell:bare-dialog"),
        height = CompactSheetHeight.FullScreen,
        body = {
            Box(modifier = Modifier.fillMaxSize()) {
                content()
                // In the bare variant, this flag only controls whether the close button shows. The
                // button is drawn after content so it sits on top at the top end.
                if (dismissOnBackdrop) {
                    TangleIconButton(
                        icon = AppIcons.close,
                        contentDescription = "Close dialog",
                        onClick = onDismiss,
                        modifier = Modifier.align(Alignment.TopEnd).padding(TangleDesignSystem.spacing.space12),
                        size = TangleIconButtonSize.ExtraSmall,
                        appearance = closeButtonAppearance,
                        tone = TangleButtonTone.Neutral,
                    )
                }
            }
        },
    )
}

// ── Shared sub-composables ──────────────────────────────────────────────────

@Composable
private fun BoxScope.CompactDialogDismissButton(
    onDismiss: () -> Unit,
    appearance: TangleButtonAppearance,
) {
    TangleIconButton(
        icon = AppIcons.close,
        contentDescription = "Close dialog",
        onClick = onDismiss,
        modifier =
            Modifier
                .align(Alignment.TopEnd)
                .padding(TangleDesignSystem.spacing.space12),
        size = TangleIconButtonSize.ExtraSmall,
        appearance = appearance,
        tone = TangleButtonTone.Neutral,
    )
}

private fun MutableState<Boolean>.readBooleanState(): Boolean = value

private fun MutableState<Boolean>.writeBooleanState(value: Boolean) {
    this.value = value
}

private fun State<() -> Unit>.readCallback(): () -> Unit = value

private fun MutableState<Int>.readIntState(): Int = value

private fun MutableState<Int>.writeIntState(value: Int) {
    this.value = value
}
