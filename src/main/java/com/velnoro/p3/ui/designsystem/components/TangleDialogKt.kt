/*
 * Builds the design system's modal dialogs in two forms. In the regular shell it is a focusable
 * popup with a scrim and a centred surface; when LocalShellChrome is Compact it is a bottom sheet
 * built on CompactSheetScaffold. TangleDialog and TangleBareDialog pick the branch. The regular
 * path then runs TangleDialogChrome, renderTangleDialog, TangleDialogLayout and
 * TangleDialogSurface, each mapping its parameters onto the next. An Inset body may be promoted to
 * Scroll after it is measured. The regular surface learns this from DialogBody's two height states
 * through updateOverflow, and the compact sheet from its scroll state, so header and footer
 * padding and dividers change on the recomposition after measurement.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.TangleDialogDefaults
import com.velnoro.p3.ui.designsystem.tokens.LayoutSizes
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import com.velnoro.p3.ui.designsystem.tokens.DividerColors
import com.velnoro.p3.ui.designsystem.tokens.theme.scheme.defaultScheme
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.AnnotatedString
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.tokens.DialogRoleTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.text.style.TextOverflow

/**
 * Footer slot lambda whose default draws nothing. Being a static local, a new provided value
 * recomposes the whole provided subtree instead of tracking individual reads.
 */
val LocalTangleDialogFooterSlot: ProvidableCompositionLocal<@Composable BoxScope.() -> Unit> =
    staticCompositionLocalOf { emptyFooterSlot() }

/**
 * Boolean local that reads false unless an enclosing provider sets it.
 */
val LocalTangleDialogFlag: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { defaultFalseFlag() }

/**
 * Default for LocalTangleDialogFooterSlot: a BoxScope slot that emits nothing.
 */
private fun emptyFooterSlot(): @Composable BoxScope.() -> Unit = {}

private fun defaultFalseFlag(): Boolean = false

/**
 * Entry point for a dialog with a header. It validates the body, mode and footer combination, then
 * either hands every argument to CompactTangleDialog or opens a focusable Popup and renders
 * TangleDialogChrome inside it. When given, maxHeight replaces the computed outer padding around
 * the surface. elevation caps a Full-width surface, and scrim is drawn over the scrim layer in the
 * regular branch or passed as the sheet's box slot in the compact one.
 */
@Composable
fun TangleDialog(
    header: TangleDialogHeader,
    onDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
    closeDelay: Dp? = null,
    focusRequester: FocusRequester? = null,
    width: TangleDialogWidth = TangleDialogWidth.Compact,
    bodyMode: TangleDialogBodyMode,
    layout: TangleDialogFooterLayout = TangleDialogFooterLayout.Standard,
    footer: TangleDialogFooter? = null,
    insets: TangleDialogInsetOptions = TangleDialogInsetOptions(),
    dismissible: Boolean = true,
    fullScreen: Boolean = false,
    scrimColor: Color = TangleDialogDefaults.overlay().scrimColor,
    maxHeight: Dp? = null,
    elevation: Dp =
        LayoutSizes.size1200,
    cornerRadius: Dp = Dp.Unspecified,
    scrim: (@Composable BoxScope.() -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
) {
    // Callers name the dismiss callback onDismiss or onDismissRequest; the latter wins when given.
    val onClose = onDismissRequest ?: onDismiss
    // The checks below run before the shell branch, so both variants reject the same misuse: a
    // body must be given exactly when the mode is not None.
    val mode = bodyMode
    // Example: bodyMode = Scroll with body = null makes require throw IllegalArgumentException
    // with this message.
    require((mode == TangleDialogBodyMode.None) || body != null) {
        "Dialog body is required for $mode mode."
    }
    // The mirror check: a None dialog that still passes a body throws, so None dialogs are header
    // and footer only.
    require((mode != TangleDialogBodyMode.None) || body == null) {
        "Dialog body is only supported by Inset and Scroll modes."
    }
    // A null footer also fails, because footer?.backLabel is then null. Only backLabel is checked
    // here, while the footers later dereference onBack with !!, so a Wizard footer needs both.
    require((layout != TangleDialogFooterLayout.Wizard) || footer?.backLabel != null) {
        "Wizard dialogs require a back action."
    }

    // The compact branch never builds a Popup. closeDelay becomes titleBarMinHeight, dismissible
    // becomes dismissOnBackdrop and scrim becomes titleEnd. maxHeight, fullScreen, elevation and
    // cornerRadius are not passed, so they have no effect in the compact shell.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        CompactTangleDialog(
            header = header,
            onDismiss = onClose,
            modifier = modifier,
            titleBarMinHeight = closeDelay,
            initialFocus = focusRequester,
            width = width,
            bodyMode = mode,
            footerLayout = layout,
            footer = footer,
            insets = insets,
            dismissOnBackdrop = dismissible,
            scrimOpacity = scrimColor,
            titleEnd = scrim,
            bodyContent = { body?.invoke() },
        )
        // Returning here keeps the regular popup from also being composed on top of the sheet.
        return
    }

    val spacing = TangleDesignSystem.spacing
    val scrimTokens = TangleDialogDefaults.overlay()
    // Outer padding kept between the window edge and the surface. An explicit maxHeight wins.
    // Otherwise it is space0 for fullScreen, space1 for Full width and space2 for any other width.
    // It travels to renderTangleDialog as widthFraction and then outerPadding.
    val containerWidth =
        maxHeight
            ?: when {
                fullScreen -> spacing.space0
                width == TangleDialogWidth.Full -> spacing.space1
                else -> spacing.space2
            }
    // Full-screen drops the rounded corners, but TangleDialogChrome still swaps in
    // RoundedCornerShape(cornerRadius) whenever cornerRadius is specified, even for a full-screen
    // dialog.
    val shape =
        if (fullScreen) {
            RectangleShape
        } else {
            RoundedCornerShape(TangleDesignSystem.radii.dialog)
        }
    val dialogContainer = LocalDialogContainer.current
    // Remembered across recompositions; this is the requester TangleDialogSurface attaches to the
    // surface node.
    val initialFocus = remember { FocusRequester() }

    // Runs once when the dialog enters composition. A caller-supplied requester takes precedence
    // over the local fallback.
    LaunchedEffect(Unit) {
        (focusRequester ?: initialFocus).requestFocus()
    }

    DisposableEffect(dialogContainer) {
        onDispose { }
    }

    // The popup is focusable so key input reaches the surface's Escape handler. Outside clicks
    // dismiss only when dismissible is true, and every dismiss request the popup raises goes to
    // onClose.
    Popup(
        onDismissRequest = onClose,
        properties =
            PopupProperties(
                focusable = true,
                dismissOnClickOutside = dismissible,
            ),
    ) {
        // Everything resolved above is forwarded unchanged; TangleDialogChrome only renames and
        // combines it for the layout functions.
        TangleDialogChrome(
            scrim = scrim,
            scrimColor = scrimColor,
            onClose = onClose,
            scrimTokens = scrimTokens,
            mode = mode,
            insets = insets,
            width = width,
            spacing = spacing,
            widthFraction = containerWidth,
            modifier = modifier,
            focusRequester = initialFocus,
            shape = shape,
            fullScreen = fullScreen,
            header = header,
            closeDelay = closeDelay,
            elevation = elevation,
            cornerRadius = cornerRadius,
            layout = layout,
            footer = footer,
            body = body,
        )
    }
}

// Bare dialog: shows a popup in the regular layout or hands off to the compact variant.
@Composable
fun TangleBareDialog(
    onDismiss: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    dismissible: Boolean = true,
    appearance: TangleButtonAppearance = TangleButtonAppearance.Ghost,
    preferredSize: DpSize = DpSize.Unspecified,
    content: @Composable () -> Unit,
) {
    // Only onDismiss, modifier, dismissible, appearance and content are forwarded, so color and
    // preferredSize have no effect in the compact shell.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        CompactTangleBareDialog(onDismiss, modifier, dismissible, appearance, content)
        return
    }

    val spacing = TangleDesignSystem.spacing
    // The dialog role tokens supply the scrim overlay and border; only their surface colour is
    // replaced by color below.
    val tokens = TangleDialogDefaults.Roles.dialogTokens()
    val shape = RoundedCornerShape(TangleDesignSystem.radii.dialog)
    val dialogState = LocalDialogState.current
    // Attached to the bare surface in renderTangleBareDialog, which is where the focus request
    // below lands.
    val focusRequester = remember { FocusRequester() }
    // Move focus into the dialog once it opens.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Keyed on dialogState, so a different state object disposes the old registration and runs
    // this again. A null state skips the increment, and the DisposableEffectResult from
    // DialogDisposerA is what runs on disposal.
    DisposableEffect(dialogState) {
        dialogState?.increment()
        DialogDisposerA(dialogState)
    }

    // Only focusable is set, so outside-click and back-press dismissal follow PopupProperties
    // defaults. Here dismissible decides only whether the close button is drawn.
    Popup(
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // color replaces the surface token through copy, and dismissible is passed as showClose.
        renderTangleBareDialog(spacing, shape, preferredSize, appearance, dismissible, modifier, focusRequester, onDismiss, content, tokens.copy(surface = color))
    }
}

/**
 * The regular dialog inside its popup. [widthFraction] is the padding kept around the dialog,
 * [elevation] the widest a Full dialog grows, [closeDelay] the space under the header; a given
 * [cornerRadius] replaces [shape]'s corners and a full-screen dialog fills the window.
 */
@Composable
private fun TangleDialogChrome(
    scrim: (@Composable BoxScope.() -> Unit)?,
    scrimColor: Color,
    onClose: () -> Unit,
    scrimTokens: TangleDialogDefaults.Overlay,
    mode: TangleDialogBodyMode,
    insets: TangleDialogInsetOptions,
    width: TangleDialogWidth,
    spacing: SpacingScale,
    widthFraction: Dp,
    modifier: Modifier,
    focusRequester: FocusRequester,
    shape: Shape,
    fullScreen: Boolean,
    header: TangleDialogHeader,
    closeDelay: Dp?,
    elevation: Dp,
    cornerRadius: Dp,
    layout: TangleDialogFooterLayout,
    footer: TangleDialogFooter?,
    body: (@Composable () -> Unit)?,
) {
    // Tokens are read again inside the popup's composition; only the overlay colour is replaced.
    val tokens = TangleDialogDefaults.Roles.dialogTokens()
    // Provides scrim as LocalDialogContainer, which renderTangleDialog invokes last so it draws
    // over both the scrim and the surface.
    CompositionLocalProvider(LocalDialogContainer provides scrim) {
        // An unspecified scrimColor falls back to the overlay token. TangleDialog already defaults
        // to that token, so the fallback only matters when a caller passes Color.Unspecified. For
        // fullScreen the height is Dp.Infinity, which TangleDialogSurface treats as specified:
        // fillHeight becomes true and the surface fills the height the scrim leaves.
        renderTangleDialog(
            surface = tokens.copy(overlay = if (scrimColor.isSpecified) scrimColor else scrimTokens.scrimColor),
            outerPadding = widthFraction,
            onDismiss = onClose,
            mode = mode,
            insets = insets,
            width = width,
            minWidth = spacing.space0,
            spacing = spacing,
            maxWidth = elevation,
            modifier = modifier,
            requester = focusRequester,
            shape = if (cornerRadius.isSpecified) RoundedCornerShape(cornerRadius) else shape,
            size = if (fullScreen) DpSize(Dp.Unspecified, Dp.Infinity) else DpSize.Unspecified,
            showClose = header.showDismissControl,
            content = { body?.invoke() },
            header = header,
            headerHeight = closeDelay,
            footerContent = {},
            footer = footer,
            footerLayout = layout,
        )
    }
}

/**
 * Lays the dialog's surface out in the scrim's constraints: the body's height is bounded by
 * [size] when it is given, and [minWidth] keeps the surface from shrinking below it.
 */
@Composable
private fun BoxWithConstraintsScope.TangleDialogLayout(
    mode: TangleDialogBodyMode,
    insets: TangleDialogInsetOptions,
    width: TangleDialogWidth,
    minWidth: Dp,
    spacing: SpacingScale,
    maxWidth: Dp,
    modifier: Modifier,
    requester: FocusRequester,
    onDismiss: () -> Unit,
    shape: Shape,
    size: DpSize,
    showClose: Boolean,
    surface: DialogRoleTokens,
    content: @Composable ColumnScope.() -> Unit,
    header: TangleDialogHeader,
    headerHeight: Dp?,
    footerContent: @Composable () -> Unit,
    footer: TangleDialogFooter?,
    footerLayout: TangleDialogFooterLayout,
) {
    // Pure forwarding. The header is copied with showClose applied, borderless is fixed to false
    // so a border is always drawn, and footerContent runs as the surface's trailing content slot.
    TangleDialogSurface(
        mode = mode,
        bodyOptions = insets,
        width = width,
        maxContentHeight = size.height,
        spacing = spacing,
        fullWidthMax = maxWidth,
        modifier = modifier.widthIn(min = minWidth),
        focusRequester = requester,
        onDismiss = onDismiss,
        shape = shape,
        containerColor = surface.surface,
        borderless = false,
        tokens = surface,
        content = { footerContent() },
        header = header.copy(showDismissControl = showClose),
        headerSpacing = headerHeight,
        body = if (mode == TangleDialogBodyMode.None) {
            // A None mode passes no body, so TangleDialogSurface never composes DialogBody.
            // Otherwise the caller's content sits in a column that puts space12 between its
            // children.
            null
        } else {
            { Column(verticalArrangement = Arrangement.spacedBy(spacing.space12), content = content) }
        },
        footer = footer,
        footerLayout = footerLayout,
    )
}

/** [DialogBody] for callers outside a [ColumnScope] receiver: runs it in [scope]. */
@Composable
private fun dialogBody(
    scope: ColumnScope,
    mode: ResolvedTangleDialogBodyMode,
    showSeparator: Boolean,
    scrollState: ScrollState,
    scrollPadding: PaddingValues,
    autoMeasureScroll: Boolean,
    contentOwnsScroll: Boolean,
    onHasOverflow: (Boolean) -> Unit,
    content: @Composable () -> Unit,
) = with(scope) {
    // Positional forwarding: showSeparator becomes the body's weight fill flag, scrollPadding its
    // inner padding, autoMeasureScroll enables overflow reporting, and contentOwnsScroll stops the
    // inner column from scrolling.
    DialogBody(mode, showSeparator, scrollState, scrollPadding, autoMeasureScroll, contentOwnsScroll, onHasOverflow, content)
}

/**
 * Scrollable dialog content with optional top and bottom dividers. Its height is either fixed
 * by [height] or limited by [maxHeight]; size changes and reaching the end of the content are
 * reported through the callbacks.
 */
@Composable
fun TangleDialogScrollableViewport(
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    height: Dp? = null,
    showScrollHints: Boolean = true,
    showTopDivider: Boolean = true,
    showBottomDivider: Boolean = true,
    onWidthChanged: (Dp) -> Unit = {},
    onScrolledToEnd: (() -> Unit)? = null,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Used only to turn the measured pixel width into Dp for onWidthChanged.
    val density = LocalDensity.current
    // The effect below reads this holder, so a new callback lambda is used without restarting
    // collection; the effect restarts only when the scroll state changes or the callback switches
    // between null and non-null.
    val onScrolledToEndState = rememberUpdatedState(onScrolledToEnd)
    // A fixed height takes precedence; maxHeight only caps the viewport when height is null.
    val sizingModifier =
        if (height == null) {
            Modifier.heightIn(max = maxHeight)
        } else {
            Modifier.height(height)
        }
    // distinctUntilChanged means the callback fires on each false-to-true transition, so scrolling
    // away and back fires it again. With maxValue 500 the flag turns true at value 492. With
    // maxValue 5 the bound clamps to 0, so it is true at once. Content that fits has maxValue 0
    // and never reports.
    LaunchedEffect(scrollState, onScrolledToEnd != null) {
        // Counts as scrolled to the end once within 8 px of the maximum offset.
        snapshotFlow {
            scrollState.maxValue > 0 &&
                scrollState.value >= (scrollState.maxValue - 8).coerceAtLeast(0)
        }
            .distinctUntilChanged()
            .collect { atEnd -> if (atEnd) onScrolledToEndState.value?.invoke() }
    }
    // The scrollbar appears only when hints are on and there is something to scroll; reading
    // maxValue here recomposes the viewport when that changes.
    val viewportModifier =
        modifier
            .fillMaxWidth()
            .then(sizingModifier)
            .tangleVerticalScrollbar(
                scrollState,
                showScrollHints && scrollState.maxValue > 0,
                LayoutSizes.size6Alt,
                LayoutSizes.size12Alt,
                defaultScheme().indicator,
            )
    // onSizeChanged comes after the sizing modifiers, so it reports the viewport's own width in
    // Dp, not the content's, on each size change.
    Box(
        modifier = viewportModifier.onSizeChanged { onWidthChanged(with(density) { it.width.toDp() }) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The column scrolls inside the bounded box using the shared scrollState, whose maxValue
        // also drives the end detection above.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
        // The dividers are later children of the Box, so they draw over the column's top and
        // bottom edges instead of shifting the content.
        if (showTopDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.strokes.divider)
                    .background(DividerColors.line)
                    .align(Alignment.TopCenter),
            )
        }
        // Same overlay as the top divider, aligned to the bottom edge of the viewport.
        if (showBottomDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.strokes.divider)
                    .background(DividerColors.line)
                    .align(Alignment.BottomCenter),
            )
        }
    }
}

// Body layout of a dialog: a box holding a scrollable or height-filling column,
// with an inner padded column for the content. Both report their heights so the
// overflow callback can be fed.
@Composable
private fun ColumnScope.DialogBody(
    growFallback: ResolvedTangleDialogBodyMode,
    headerFooterAnyDouble: Boolean,
    scrollState: ScrollState,
    sections: PaddingValues,
    embedded: Boolean,
    embeddedSlot: Boolean,
    normalizeRadii: (Boolean) -> Unit,
    forwardingInt: @Composable () -> Unit,
) {
    // Only space12 is used from the scale, as the gap between body children.
    val storedScaleHost = TangleDesignSystem.spacing
    // Viewport height in px, written by the outer box's onSizeChanged; 0 means not measured yet.
    val configKt = remember { mutableStateOf(0) }
    // Content height in px, including the padding, written by the inner padded column; 0 means not
    // measured yet.
    val extractContentAccessibilityProviderFrom = remember { mutableStateOf(0) }
    // Extra height tolerance used when the body scrolls
    val isCustomizedK = if (growFallback == ResolvedTangleDialogBodyMode.Scroll) {
        // This tolerance makes promotion sticky. At density 2.0 it is 128 px, so a body already in
        // Scroll with an 800 px viewport stays there until its content is 672 px or less. In Inset
        // the tolerance is 0, so a single pixel of excess promotes.
        with(LocalDensity.current) { 64.dp.roundToPx() }
    } else {
        0
    }
    // Remembered so both size callbacks share one closure that reads the latest states; it is
    // rebuilt when the enable flag, callback or tolerance changes. With embedded false,
    // updateOverflow reports nothing.
    val checkOverflow = remember(embedded, normalizeRadii, isCustomizedK) {
        {
            updateOverflow(
                embedded,
                normalizeRadii,
                isCustomizedK,
                configKt,
                extractContentAccessibilityProviderFrom
            )
        }
    }
    // With fill true the box takes all height the column leaves; with false it may be shorter than
    // that but never taller. The box records the viewport height. Only a Scroll body gets a
    // scrollbar.
    val stripDialogPrefix = Modifier.fillMaxWidth()
        .weight(1f, headerFooterAnyDouble)
        .onSizeChanged { storeViewportHeight(checkOverflow, configKt, it) }
        .then(
            if (growFallback == ResolvedTangleDialogBodyMode.Scroll) {
                Modifier.tangleVerticalScrollbar(scrollState, true)
            } else {
                Modifier
            }
        )
    Box(modifier = stripDialogPrefix) {
        // True when the content handles its own scrolling, or when a filling Inset body is not
        // tracked for overflow; in both cases the inner column fills the height instead of
        // scrolling.
        val isDivider3 = embeddedSlot ||
            (headerFooterAnyDouble && growFallback == ResolvedTangleDialogBodyMode.Inset && !embedded)
        // Scroll fills and scrolls. The isDivider3 case fills without scrolling. Otherwise the
        // column scrolls at its natural height, which lets an Inset body grow taller than the
        // viewport so the overflow can be measured.
        val internalRoundedR = Modifier.fillMaxWidth()
            .then(
                if (growFallback == ResolvedTangleDialogBodyMode.Scroll) {
                    Modifier.fillMaxHeight().verticalScroll(scrollState)
                } else if (isDivider3) {
                    Modifier.fillMaxHeight()
                } else {
                    Modifier.verticalScroll(scrollState)
                }
            )
        Column(modifier = internalRoundedR) {
            // A filling column lays children from the top; a scrolling one spaces them by space12.
            val defaultUseDarkIcons: Arrangement.Vertical = if (isDivider3) {
                Arrangement.Top
            } else {
                Arrangement.spacedBy(storedScaleHost.space12)
            }
            // The measured height includes the padding. Example: an Inset body with an 800 px
            // viewport whose padded content measures 812 px reports overflow, since 812 > 800 - 0,
            // and the surface promotes to Scroll.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .then(if (isDivider3) Modifier.fillMaxHeight() else Modifier)
                    .padding(sections)
                    .onSizeChanged {
                        storeContentHeight(checkOverflow, extractContentAccessibilityProviderFrom, it)
                    },
                verticalArrangement = defaultUseDarkIcons,
            ) {
                forwardingInt()
            }
        }
    }
}

/**
 * Draws the title, optional subtitle and, for Scroll bodies, an accent divider. The end padding is
 * space40, which leaves room for the close button callers draw at TopEnd over this header.
 */
@Composable
private fun DialogHeader(
    title: String,
    subtitle: AnnotatedString?,
    bodyMode: ResolvedTangleDialogBodyMode,
    bottomPadding: Dp? = null,
) {
    // With a blank title and no subtitle nothing is emitted, including the Scroll divider.
    if (title.isBlank() && subtitle == null) {
        return
    }

    val spacing = TangleDesignSystem.spacing
    // The bottom inset depends on the mode: None space0, Inset space24, Scroll space16. Example:
    // bottomPadding = null in Scroll gives bottom space16, while any given bottomPadding replaces
    // the default in every mode.
    val padding = when (bodyMode) {
        ResolvedTangleDialogBodyMode.None ->
            PaddingValues(spacing.space24, spacing.space24, spacing.space40, bottomPadding ?: spacing.space0)

        ResolvedTangleDialogBodyMode.Inset ->
            PaddingValues(spacing.space24, spacing.space24, spacing.space40, bottomPadding ?: spacing.space24)

        ResolvedTangleDialogBodyMode.Scroll ->
            PaddingValues(spacing.space24, spacing.space24, spacing.space40, bottomPadding ?: spacing.space16)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.space4),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title style comes from ShellChromeLocals, a different local from the
                // LocalShellChrome read by TangleDialog.
                val shellChrome = ShellChromeLocals.current
                val titleStyle = when (shellChrome) {
                    ShellChrome.Compact -> TangleDesignSystem.typography.compactTitle()
                    else -> TangleDesignSystem.typography.title()
                }
                TangleText(
                    text = title,
                    style = titleStyle,
                )
                // The subtitle always uses a fixed dark-theme tone rather than a role token.
                if (subtitle != null) {
                    TangleText(
                        text = subtitle,
                        style = TangleDesignSystem.typography.subtitle(),
                        color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    )
                }
            }
        }
        // Scrolling bodies get a divider below the header
        if (bodyMode == ResolvedTangleDialogBodyMode.Scroll) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.radii.dividerThickness())
                    .background(DesignColors.AccentTheme.AccentPrimary.tone3),
            )
        }
    }
}

/**
 * Lays out one row: a back link in Wizard layout, a flexible spacer, a dismiss button when one is
 * configured, and the primary button, which is always present.
 */
@Composable
private fun DialogFooter(
    layout: TangleDialogFooterLayout,
    footer: TangleDialogFooter,
    bodyMode: ResolvedTangleDialogBodyMode,
) {
    val spacing = TangleDesignSystem.spacing
    // Scroll bodies use top space16, since the divider already separates them; the other modes use
    // space24 on every side.
    val padding = when (bodyMode) {
        ResolvedTangleDialogBodyMode.Scroll -> PaddingValues(spacing.space24, spacing.space16, spacing.space24, spacing.space24)
        ResolvedTangleDialogBodyMode.Inset,
        ResolvedTangleDialogBodyMode.None,
        -> PaddingValues(spacing.space24)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Mirrors the header's divider so a scrolling body is framed on both sides.
        if (bodyMode == ResolvedTangleDialogBodyMode.Scroll) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.radii.dividerThickness())
                    .background(DesignColors.AccentTheme.AccentPrimary.tone3),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding),
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (layout == TangleDialogFooterLayout.Wizard) {
                // onBack!! throws NullPointerException if a Wizard footer has no back callback; a
                // null backLabel shows as an empty label.
                TangleButton(
                    label = footer.backLabel ?: "",
                    onClick = footer.onBack!!,
                    modifier = footer.backModifier,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = AppIcons.caretLeft,
                    trailingIcon = null,
                )
            }
            // The weighted spacer pushes the dismiss and primary buttons to the end of the row.
            Box(modifier = Modifier.weight(1f))
            // Both a label and a callback are needed; either one alone draws no dismiss button.
            if (footer.dismissLabel != null && footer.onDismiss != null) {
                TangleButton(
                    label = footer.dismissLabel,
                    onClick = footer.onDismiss,
                    modifier = footer.dismissModifier,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            }
            // primaryDestructive switches the tone from Brand to Destructive; enabled, loading and
            // the spinner flag come straight from the footer.
            TangleButton(
                label = footer.primaryLabel,
                onClick = footer.onPrimary,
                modifier = footer.primaryModifier,
                appearance = TangleButtonAppearance.Filled,
                tone = if (footer.primaryDestructive) TangleButtonTone.Destructive else TangleButtonTone.Brand,
                leadingIcon = footer.primaryLeadingIcon,
                trailingIcon = null,
                enabled = footer.primaryEnabled,
                loading = footer.primaryLoading,
                showLeadingIcon = footer.primaryShowsSpinner,
            )
        }
    }
}

// Footer of the compact dialog: a divider line above the footer actions.
@Composable
private fun CompactDialogFooter(
    layout: TangleDialogFooterLayout,
    footer: TangleDialogFooter,
    bodyMode: ResolvedTangleDialogBodyMode,
) {
    val spacing = TangleDesignSystem.spacing
    // Decides both whether a dismiss button is drawn and whether the primary button gets its
    // prominent width in compactFooter.
    val hasBothActions = footer.dismissLabel != null && footer.onDismiss != null
    // After a Scroll body the footer sits only space4 below it; otherwise it sits space24 below.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    top = if (bodyMode == ResolvedTangleDialogBodyMode.Scroll) spacing.space4 else spacing.space24,
                ),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(TangleDesignSystem.strokes.thin)
                    .background(DesignColors.Border.Neutral.subtle),
        )
        // BoxWithConstraints provides the row's maxWidth, which compactFooter needs to size the
        // buttons.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            compactFooter(
                spacing = spacing,
                showDismiss = hasBothActions,
                layout = layout,
                labels = footer,
                scope = this,
            )
        }
    }
}

/**
 * Default body padding when the caller gives no contentPadding; None uses none at all.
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

/**
 * A caller padding is kept as given except in Scroll, which adds space12 to its top and bottom.
 * Example: 16.dp on every side in Scroll gives start 16, top 16 + space12, end 16 and bottom 16 +
 * space12. A null padding falls back to modePadding.
 */
private fun adjustedPadding(
    source: PaddingValues?,
    mode: ResolvedTangleDialogBodyMode,
    spacing: SpacingScale,
    direction: LayoutDirection,
): PaddingValues =
    source?.let { values ->
        if (mode == ResolvedTangleDialogBodyMode.Scroll) {
            PaddingValues(
                start = values.calculateStartPadding(direction),
                top = values.calculateTopPadding() + spacing.space12,
                end = values.calculateEndPadding(direction),
                bottom = values.calculateBottomPadding() + spacing.space12,
            )
        } else {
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
    scrimOpacity: Color,
    titleEnd: (@Composable BoxScope.() -> Unit)?,
    bodyContent: @Composable () -> Unit,
) {
    // Compact sheet variant: the title bar, body and optional footer go into
    // CompactSheetScaffold's slots. Inset promotion uses this function's own scroll state rather
    // than DialogBody's height states.
    val spacing = TangleDesignSystem.spacing
    val layoutDir = LocalLayoutDirection.current
    val scrollState = rememberScrollState()
    // Flips to true once the body column reports a positive height and is never reset while the
    // content keeps a height.
    val isAdaptiveMeasured = remember { mutableStateOf(false) }

    // There is no tolerance here, unlike the regular surface. Any maxValue above 0 promotes, and
    // the body returns to Inset only when its content fits entirely (maxValue 0). A None mode
    // stays None, and every other case resolves to Inset.
    val resolvedMode =
        when {
            // Inset becomes Scroll only after the body has reported a non-zero height and its
            // content no longer fits, so it can scroll. That height is written by onSizeChanged
            // below, so the first composition always uses Inset. The mode can change one frame later.
            bodyMode == TangleDialogBodyMode.Inset &&
                insets.promoteOverflowToScroll && isAdaptiveMeasured.readBooleanState() &&
                scrollState.maxValue > 0 ->
                ResolvedTangleDialogBodyMode.Scroll
            bodyMode == TangleDialogBodyMode.None -> ResolvedTangleDialogBodyMode.None
            else -> ResolvedTangleDialogBodyMode.Inset
        }

    // A Full width opens the sheet full-screen; other widths size the sheet to its content.
    val isFull = width == TangleDialogWidth.Full
    val sheetHeight = if (isFull) CompactSheetHeight.FullScreen else CompactSheetHeight.Content
    val scrollHeightFill = isFull || resolvedMode == ResolvedTangleDialogBodyMode.Scroll
    // Padding follows the resolved mode, so a promotion adds space12 above and below the content.
    val resolvedContentPadding = adjustedPadding(insets.contentPadding, resolvedMode, spacing, layoutDir)

    // Request initial focus once, if a focus requester was given.
    LaunchedEffect(Unit) {
        // requestFocus needs the requester attached to a focusable node; nothing in this function
        // attaches it, so the caller's content must.
        initialFocus?.requestFocus()
    }

    // The sheet draws the design system's own scrim, so scrimOpacity has no effect here.
    CompactSheetScaffold(
        onClose = onDismiss,
        modifier = modifier.testTag("ui-shell:dialog"),
        height = sheetHeight,
        enabled = dismissOnBackdrop,
        header = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // titleBarMinHeight, or space16 by default, becomes the header's bottom padding
                // and replaces the mode's own default.
                compactDialogTitleBar(
                    header = header,
                    mode = resolvedMode,
                    titleSpacing = titleBarMinHeight ?: spacing.space16,
                    onDismiss = onDismiss,
                )
            }
        },
        footer = footer?.let { f ->
            @Composable {
                // With no footer the scaffold gets a null slot and draws no footer area.
                CompactDialogFooter(
                    layout = footerLayout,
                    footer = f,
                    bodyMode = resolvedMode,
                )
            }
        },
        boxSlot = titleEnd,
        sheetContent = {
            // The body takes the room the header and footer leave, so a scrolling body never pushes the footer out.
            Box(Modifier.weight(1f, fill = false)) {
                // Both branches scroll with the same scrollState, whose maxValue feeds
                // resolvedMode. Filling the whole box is used for full-screen sheets and Scroll
                // bodies.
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
                // The padding is inside the scroll, so it scrolls with the content and counts
                // toward the measured height.
                Column(
                    modifier =
                        innerColumnModifier
                            .padding(resolvedContentPadding)
                            .then(
                                if (bodyMode != TangleDialogBodyMode.None &&
                                    insets.promoteOverflowToScroll
                                ) {
                                    // Installed only when promotion is possible. It records only
                                    // whether the height is positive, so after the first layout it
                                    // stays true.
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
    // Always full-screen. dismissOnBackdrop is not passed to the scaffold here; it only decides
    // whether the close button is drawn.
    CompactSheetScaffold(
        onClose = onDismiss,
        modifier = modifier.testTag("ui-shell:bare-dialog"),
        height = CompactSheetHeight.FullScreen,
        sheetContent = {
            Box(modifier = Modifier.fillMaxSize()) {
                content()
                // The button is composed after the content, so it draws above it at the top-end
                // corner.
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
    // The BoxScope receiver is required for align(TopEnd); callers must compose it inside a Box.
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

/**
 * Reading value during composition subscribes the caller, which is how resolvedMode recomposes
 * once the flag flips.
 */
private fun MutableState<Boolean>.readBooleanState(): Boolean = value

/**
 * Writing from onSizeChanged schedules a recomposition of every reader.
 */
private fun MutableState<Boolean>.writeBooleanState(value: Boolean) {
    this.value = value
}

private fun State<() -> Unit>.readCallback(): () -> Unit = value

/**
 * Int counterparts of the Boolean state helpers above.
 */
private fun MutableState<Int>.readIntState(): Int = value

private fun MutableState<Int>.writeIntState(value: Int) {
    this.value = value
}

/**
 * Claims the owner when the effect starts and releases it on disposal; a null owner makes both
 * steps no-ops.
 */
private fun DisposableEffectScope.claimDecorations(decorationOwner: DecorationOwner?): DisposableEffectResult {
    decorationOwner?.claim()
    return onDispose {
        decorationOwner?.release()
    }
}

/**
 * Builds the visible surface: header, optional body, optional footer and an overlaid close button.
 * It holds the overflow flag that DialogBody reports, and from it resolves the body mode that the
 * header, body and footer all receive. The content slot is emitted after the surface, in the
 * enclosing scrim box.
 */
@Composable
private fun BoxWithConstraintsScope.TangleDialogSurface(
    mode: TangleDialogBodyMode,
    bodyOptions: TangleDialogInsetOptions,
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
    // One ScrollState is shared by every DialogBody branch, so switching between Inset and Scroll
    // keeps the same state object.
    val scrollState = rememberScrollState()
    val layoutDirection = LocalLayoutDirection.current
    // Reported by the body once its content no longer fits the available height.
    var overflowing by remember { mutableStateOf(false) }
    // Only an Inset body with promoteOverflowToScroll that has reported overflow resolves to
    // Scroll. None stays None, and every other case resolves to Inset.
    val resolvedMode = if (mode == TangleDialogBodyMode.Inset && bodyOptions.promoteOverflowToScroll && overflowing) {
        ResolvedTangleDialogBodyMode.Scroll
    } else if (mode == TangleDialogBodyMode.None) {
        ResolvedTangleDialogBodyMode.None
    } else {
        ResolvedTangleDialogBodyMode.Inset
    }
    // Example: a Standard Inset dialog without maxContentHeight does not fill, while fullScreen
    // passes Dp.Infinity, which is specified, and so fills.
    val fillHeight = width == TangleDialogWidth.Full ||
        resolvedMode == ResolvedTangleDialogBodyMode.Scroll ||
        maxContentHeight != Dp.Unspecified
    val contentPadding = adjustedPadding(bodyOptions.contentPadding, resolvedMode, spacing, layoutDirection)
    // Each width has a token cap; Full uses fullWidthMax, which is TangleDialog's elevation
    // argument and defaults to LayoutSizes.size1200.
    val widthModifier = when (width) {
        TangleDialogWidth.Compact -> Modifier.widthIn(max = SizeTokens.Dialog.compactWidth)
        TangleDialogWidth.Standard -> Modifier.widthIn(max = SizeTokens.Dialog.standardWidth)
        TangleDialogWidth.Wide -> Modifier.widthIn(max = SizeTokens.Dialog.wideWidth)
        TangleDialogWidth.Full -> Modifier.widthIn(max = fullWidthMax)
    }
    // widthIn comes before fillMaxWidth, so the surface grows to the smaller of its cap and the
    // width available.
    val sizeModifier = Modifier.then(widthModifier).fillMaxWidth()
    // A filling surface is capped at maxContentHeight, where Unspecified means no cap, and then
    // takes all available height. Otherwise it wraps its content, up to the scrim box's maxHeight
    // from BoxWithConstraintsScope.
    val heightModifier = if (fillHeight) {
        Modifier.heightIn(max = maxContentHeight).fillMaxHeight()
    } else {
        Modifier.heightIn(max = maxHeight)
    }
    // focusRequester precedes focusable, so the request targets this node and the key handler sees
    // events while focus is inside. clip precedes background, so the colour follows the shape.
    val surfaceModifier = modifier.then(sizeModifier)
        .then(heightModifier)
        .focusRequester(focusRequester)
        .focusable()
        .onKeyEvent { event ->
            // Escape dismisses the dialog.
            if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                // Returning true consumes the Escape key-down; other keys and key-up return false
                // and continue to propagate.
                onDismiss()
                true
            } else {
                false
            }
        }
        .clip(shape)
        .background(containerColor)
    // The border uses the same shape as the clip, so it traces the rounded corners.
    val borderModifier = if (borderless) {
        Modifier
    } else {
        Modifier.border(TangleDesignSystem.strokes.thin, tokens.border, shape)
    }
    // Carries the same test tag as the compact sheet, so tests find either branch under
    // "ui-shell:dialog".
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
            // An annotated subtitle takes precedence over the plain string, which is wrapped only
            // when no annotated one is set.
            val subtitle = header.annotatedSubtitle ?: header.subtitle?.let { AnnotatedString(it) }
            DialogHeader(title, subtitle, resolvedMode, headerSpacing)
            if (body != null) {
                // fillHeight becomes the body's weight fill flag. Overflow is tracked only for
                // Inset with promoteOverflowToScroll, and the callback writes overflowing, which
                // changes resolvedMode on the next recomposition.
                dialogBody(
                    this,
                    resolvedMode,
                    fillHeight,
                    scrollState,
                    contentPadding,
                    mode == TangleDialogBodyMode.Inset && bodyOptions.promoteOverflowToScroll,
                    bodyOptions.contentOwnsScroll,
                    { overflowing = it },
                    body
                )
            }
            if (footer != null) {
                DialogFooter(footerLayout, footer, resolvedMode)
            }
        }
        // Composed after the column, so the button overlays the header's top-end corner, where the
        // header's space40 end padding keeps the title clear.
        if (header.showDismissControl) {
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
    // Invoked in the scrim box's scope after the surface, so it is a sibling of the surface placed
    // by that box's Center alignment, not content inside the surface.
    content?.invoke(this)
}

/**
 * Optional extra content drawn on top of the dialog scrim by the dialog
 * family; nothing is drawn while it is unset.
 */
private val LocalDialogContainer =
	staticCompositionLocalOf<(@Composable BoxScope.() -> Unit)?> { null }

/**
 * Fills the popup with the overlay colour and centres the dialog within the padded area; the
 * escape handler and any LocalDialogContainer content are attached around it.
 */
@Composable
private fun renderTangleDialog(
	surface: DialogRoleTokens,
	outerPadding: Dp,
	onDismiss: () -> Unit,
	mode: TangleDialogBodyMode,
	insets: TangleDialogInsetOptions,
	width: TangleDialogWidth,
	minWidth: Dp,
	spacing: SpacingScale,
	maxWidth: Dp,
	modifier: Modifier,
	requester: FocusRequester,
	shape: Shape,
	size: DpSize,
	showClose: Boolean,
	content: @Composable ColumnScope.() -> Unit,
	header: TangleDialogHeader,
	headerHeight: Dp?,
	footerContent: @Composable () -> Unit,
	footer: TangleDialogFooter?,
	footerLayout: TangleDialogFooterLayout
) {
	Box(modifier = Modifier.fillMaxSize()) {
		// The background comes before padding, so the overlay covers the whole window while
		// outerPadding only shrinks the constraints the surface sees.
		BoxWithConstraints(
			modifier = Modifier
				.fillMaxSize()
				.background(surface.overlay)
				.padding(outerPadding)
				.onKeyEvent(remember(onDismiss) { EscapeKeyDismissB(onDismiss) }),
			contentAlignment = Alignment.Center,
			propagateMinConstraints = false,
		) {
			TangleDialogLayout(
				mode,
				insets,
				width,
				minWidth,
				spacing,
				maxWidth,
				modifier,
				requester,
				onDismiss,
				shape,
				size,
				showClose,
				surface,
				content,
				header,
				headerHeight,
				footerContent,
				footer,
				footerLayout
			)
		}

		// Drawn last in the outer Box, above both the scrim and the dialog; a null local draws
		// nothing.
		LocalDialogContainer.current?.invoke(this)
	}
}

/**
 * Lightweight branch used by [TangleBareDialog] — no title, no footer.
 */
@Composable
private fun renderTangleBareDialog(
	spacing: SpacingScale,
	shape: RoundedCornerShape,
	size: DpSize,
	appearance: TangleButtonAppearance,
	showClose: Boolean,
	modifier: Modifier,
	requester: FocusRequester,
	onDismiss: () -> Unit,
	content: @Composable () -> Unit,
	surface: DialogRoleTokens
) {
	Box(modifier = Modifier.fillMaxSize()) {
		// Unlike the regular path, the margin around the bare surface is always space24.
		Box(
			modifier = Modifier
				.fillMaxSize()
				.background(surface.overlay)
				.padding(spacing.space24),
			contentAlignment = Alignment.Center,
		) {
			// An unspecified width or height leaves that axis to the content. The border width
			// comes from the borders token, not strokes.thin.
			Box(
				modifier = modifier
					.width(size.width)
					.height(size.height)
					.focusRequester(requester)
					.focusable()
					.onKeyEvent(remember(onDismiss) { EscapeKeyDismissA(onDismiss) })
					.clip(shape)
					.background(surface.surface)
					.border(TangleDesignSystem.borders.width, surface.border, shape)
					.semantics { dialog() }
					.testTag("ui-shell:bare-dialog"),
				propagateMinConstraints = false,
			) {
				content.invoke()
				// The close button comes after the content so it draws on top; showClose is
				// TangleBareDialog's dismissible.
				if (showClose) {
					TangleIconButton(
						onClick = onDismiss,
						icon = AppIcons.close,
						modifier = Modifier
							.align(Alignment.TopEnd)
							.padding(spacing.space12),
						contentDescription = "Close dialog",
						size = TangleIconButtonSize.ExtraSmall,
						appearance = appearance,
						tone = TangleButtonTone.Neutral,
					)
				}
			}
		}

		// Nothing in the bare path provides this local, so whatever an enclosing provider set is
		// drawn; a null value draws nothing.
		LocalDialogContainer.current?.invoke(this)
	}
}

/**
 * Public Boolean local that defaults to false; it is separate from LocalTangleDialogFlag.
 */
val LocalDialogFlag = staticCompositionLocalOf { false }

/**
 * Attaches on effect start and detaches on disposal; a null controller makes both steps no-ops.
 */
private fun DisposableEffectScope.attachDialogController(controller: DialogController?): DisposableEffectResult {
	controller?.attach()
	return onDispose { controller?.detach() }
}

/**
 * Shared no-op height callback.
 */
private val ignoreHeightChange: (Dp) -> Unit = {}

/**
 * Converts the pixel height with the given density; at density 2.0 a 300 px height reports 150.dp.
 */
private fun reportHeight(onHeightChanged: (Dp) -> Unit, density: Density, size: IntSize) {
	onHeightChanged(with(density) { size.height.toDp() })
}

// Reports whether the content is taller than the viewport minus [threshold],
// once both heights have been measured.
private fun updateOverflow(
	enabled: Boolean,
	onOverflowChanged: (Boolean) -> Unit,
	threshold: Int,
	viewportHeight: MutableState<Int>,
	contentHeight: MutableState<Int>
) {
	// A zero height means that side has not been measured, so nothing is reported. Example:
	// viewport 800 px, content 700 px and threshold 128 px give 700 > 672, which is true.
	if (enabled && viewportHeight.value > 0 && contentHeight.value > 0) {
		onOverflowChanged(contentHeight.value > viewportHeight.value - threshold)
	}
}

/**
 * Stores the value before recomputing, so updateOverflow reads the fresh height; the viewport and
 * content callbacks may arrive in either order.
 */
private fun storeContentHeight(onChanged: () -> Unit, contentHeight: MutableState<Int>, size: IntSize) {
	contentHeight.value = size.height
	onChanged()
}

/**
 * Same write-then-recheck as for the content height, triggered on each viewport resize.
 */
private fun storeViewportHeight(onChanged: () -> Unit, viewportHeight: MutableState<Int>, size: IntSize) {
	viewportHeight.value = size.height
	onChanged()
}

/**
 * Sizes the compact footer's buttons from the row width. A Wizard layout adds a back link. With a
 * dismiss button outside Wizard, the primary gets a bounded prominent width. In Wizard both
 * buttons share the space evenly, and without a dismiss button a spacer pushes the primary to the
 * end.
 */
@Composable
private fun compactFooter(
    spacing: SpacingScale,
    showDismiss: Boolean,
    layout: TangleDialogFooterLayout,
    labels: TangleDialogFooter,
    scope: BoxWithConstraintsScope,
) {
    // The usable width is the row's maxWidth minus the space24 horizontal padding on each side.
    val totalWidth = scope.maxWidth - spacing.space24 * 2
    // With a dismiss button beside it, the primary button takes at least half of the row's free width.
    val prominentWidth = (totalWidth - spacing.space8) / 2
    // Example with a usable width of 300.dp and space8 of 8.dp: prominentWidth is 146.dp and
    // prominentMax is 200.dp.
    val prominentMax = maxOf(prominentWidth, totalWidth * 2 / 3)
    val isDestructive = labels.primaryDestructive
    // The prominent sizing applies only when a dismiss button shares the row and the layout is not
    // Wizard.
    val showProminent = showDismiss && layout != TangleDialogFooterLayout.Wizard

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space24, vertical = spacing.space16),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (layout == TangleDialogFooterLayout.Wizard) {
            // onBack!! throws when a Wizard footer has no back callback.
            com.velnoro.p3.ui.designsystem.components.TangleButton(
                label = labels.backLabel.orEmpty(),
                onClick = labels.onBack!!,
                modifier = labels.backModifier,
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                leadingIcon = AppIcons.caretLeft(),
                trailingIcon = null,
            )
        }
        if (showDismiss) {
            com.velnoro.p3.ui.designsystem.components.TangleButton(
                label = labels.dismissLabel!!,
                onClick = labels.onDismiss!!,
                modifier = labels.dismissModifier.weight(1f),
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                leadingIcon = null,
                trailingIcon = null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // Without a dismiss button this spacer takes the free width and pushes the primary to
            // the end.
            Box(modifier = Modifier.weight(1f))
        }
        com.velnoro.p3.ui.designsystem.components.TangleButton(
            label = labels.primaryLabel,
            onClick = labels.onPrimary,
            modifier = labels.primaryModifier.then(
                when {
                    // In a Row the unweighted primary is measured first, between prominentWidth
                    // and prominentMax, and the weighted dismiss button takes what is left.
                    showProminent -> Modifier.widthIn(min = prominentWidth, max = prominentMax)
                    // In Wizard layout, with a dismiss button, both buttons carry weight 1f and
                    // share the remaining width equally.
                    showDismiss -> Modifier.weight(1f)
                    else -> Modifier
                },
            ),
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Filled,
            tone = if (isDestructive) TangleButtonTone.Destructive else TangleButtonTone.Brand,
            leadingIcon = labels.primaryLeadingIcon,
            trailingIcon = null,
            enabled = labels.primaryEnabled,
            loading = labels.primaryLoading,
            showLeadingIcon = labels.primaryShowsSpinner,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Renders CompactDialogFooter with the same arguments.
 */
@Composable
private fun compactDialogBody(
    layout: TangleDialogFooterLayout,
    labels: TangleDialogFooter,
    mode: ResolvedTangleDialogBodyMode,
) {
    CompactDialogFooter(layout, labels, mode)
}

@Composable
private fun compactDialogTitleBar(
    header: TangleDialogHeader,
    mode: ResolvedTangleDialogBodyMode,
    titleSpacing: Dp,
    onDismiss: () -> Unit,
) {
    // A Box lets the dismiss button overlay the header's top-end corner.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // titleSpacing always replaces the header's mode-based bottom padding.
        DialogHeader(
            title = header.title,
            subtitle = header.annotatedSubtitle
                ?: header.subtitle?.let { AnnotatedString(it) },
            bodyMode = mode,
            bottomPadding = titleSpacing,
        )
        if (header.showDismissControl) {
            CompactDialogDismissButton(onDismiss, TangleButtonAppearance.Ghost)
        }
    }
}

@Composable
private fun compactDialogScrollBody(
    content: (@Composable () -> Unit)?,
    bodyMode: ResolvedTangleDialogBodyMode,
    showBodyBorder: Boolean,
    bodyScrollState: ScrollState,
    bodyScrollPadding: PaddingValues,
    dialogMode: TangleDialogBodyMode,
    insetOptions: TangleDialogInsetOptions,
    hasOverflow: MutableState<Boolean>,
    columnScope: ColumnScope,
) {
    // With no content nothing is composed; otherwise the arguments map onto dialogBody, with
    // overflow written into hasOverflow.
    if (content != null) {
        dialogBody(
            scope = columnScope,
            mode = bodyMode,
            showSeparator = showBodyBorder,
            scrollState = bodyScrollState,
            scrollPadding = bodyScrollPadding,
            autoMeasureScroll =
                dialogMode == TangleDialogBodyMode.Inset &&
                    insetOptions.promoteOverflowToScroll,
            contentOwnsScroll = insetOptions.contentOwnsScroll,
            onHasOverflow = remember { { measured: Boolean -> hasOverflow.writeBooleanState(measured) } },
            content = content,
        )
    }
}

@Composable
private fun compactBareDialogBody(
    content: @Composable () -> Unit,
    showDismiss: Boolean,
    onDismiss: () -> Unit,
    dismissAppearance: TangleButtonAppearance,
    columnScope: ColumnScope,
) {
    // weight(1f) from the caller's column lets the box take all the height the column leaves.
    Box(
        modifier = with(columnScope) {
            Modifier
                .fillMaxWidth()
                .weight(1f)
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        if (showDismiss) {
            // Composed after the content so the button draws on top at the box's top-end corner.
            CompactDialogDismissButton(onDismiss, dismissAppearance)
        }
    }
}
