/*
 * Shows a bottom sheet in a full-screen focusable popup, over a scrim whose alpha follows the
 * sheet's progress. A NestedScrollOffsetState holder drives both: the scaffold seeds it with the
 * popup height, copies enabled, skipAnimations, the velocity threshold and onClose into it after
 * each composition, and feeds it the measured sheet height. Drags and nested scrolls go to the
 * same holder, which supplies the translation offset. While in composition, the sheet is counted
 * as an open overlay on any dialog state provided. Slots are stacked in a fixed order inside a
 * provider that marks them as sheet content.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.designsystem.components.DialogLocals
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.TangleDialogDefaults
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import kotlinx.coroutines.flow.first


// ────────────────────────────────────────────────────────────────────────
// Composition local
// ────────────────────────────────────────────────────────────────────────

/**
 * `true` for composables rendered **inside** a [CompactSheetScaffold]
 * sheet body, `false` everywhere else.
 *
 * Defaults to `false`; the scaffold wraps the header / body / footer
 * trees in a `CompositionLocalProvider(LocalSheetExpanded provides true)`.
 */
val LocalSheetExpanded: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

// ────────────────────────────────────────────────────────────────────────
// Constants
// ────────────────────────────────────────────────────────────────────────

private val GrabberTopPadding = 10.dp
private val GrabberWidth = 40.dp
private val GrabberHeight = 4.dp
private val SectionSpacing = 24.dp
/**
 * Converted to pixels with the current density before being handed to the state holder, so at
 * density 2.625 it becomes 2625 px.
 */
private val SettleThreshold = 1000.dp

// Scrim used when no dialog host provides one.
private val DefaultScrimColor =
    DesignColors.SurfaceTheme.SurfacePrimary.instance.tone1.copy(alpha = 0.88f)

// ────────────────────────────────────────────────────────────────────────
// Public API
// ────────────────────────────────────────────────────────────────────────

@Composable
fun CompactSheetScaffold(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    height: CompactSheetHeight = CompactSheetHeight.Content,
    enabled: Boolean = true,
    skipAnimations: Boolean = CompositionFlags.IsTesting.current,
    sheetColor: Color = TangleDialogDefaults.colors.sheetColor,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    boxSlot: (@Composable BoxScope.() -> Unit)? = null,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    miniPlayer: (@Composable () -> Unit)? = null,
    sheetContent: @Composable ColumnScope.() -> Unit = {},
) {
    // Null outside a dialog host; that case skips overlay counting and picks the fallback scrim.
    val dialogState = DialogLocals.LocalDialogState.current

    // Count this popup as an open overlay while it is in composition.
    DisposableEffect(dialogState) {
        // Keyed on dialogState, so if the provided holder changes, the old one is decremented on
        // dispose before the new one is incremented, keeping each count balanced.
        dialogState?.increment()
        onDispose { dialogState?.decrement() }
    }

    // Inside a dialog host the design-system scrim is used; otherwise the local fallback.
    val scrimColor = if (dialogState != null)
        TangleDialogDefaults.colors.scrim
    else DefaultScrimColor

    // Outside clicks are not left to the popup; the scrim handles them, and only when enabled. A
    // back press still reaches onDismissRequest, because back-press dismissal stays at its
    // default, so it closes the sheet even when enabled is false.
    Popup(
        popupPositionProvider = ZeroOffsetPopupPositionProvider,
        onDismissRequest = rememberCallingNewest(onClose),
        properties = PopupProperties(
            focusable = true,
            dismissOnClickOutside = false,
        ),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            val scope = rememberCoroutineScope()

            // Seeds both the start offset and maxHeight; later the measured sheet height replaces
            // maxHeight.
            val rawMaxHeightPx = if (constraints.hasBoundedHeight) {
                constraints.maxHeight.toFloat()
            } else {
                // Unbounded height; fall back to a large placeholder.
                10000f
            }

            // Unkeyed, so the holder is built once, and a later change in popup height does not
            // rebuild it or reset its offset. Starting with the offset equal to the popup height
            // puts the bottom-anchored sheet one full popup height below its resting place.
            val sheetState = remember {
                NestedScrollOffsetState(
                    initialOffsetPx = rawMaxHeightPx,
                    scope = scope,
                ).apply { maxHeight = rawMaxHeightPx }
            }

            val velocityThresholdPx = with(density) { SettleThreshold.toPx() }

            // Sync composition-scope values into the state holder every
            // recomposition.
            SideEffect {
                // Runs after every successful composition, so the long-lived holder always sees
                // the current flags and close callback without being recreated.
                sheetState.skipAnimations = skipAnimations
                sheetState.enabled        = enabled
                sheetState.velocityThreshold = velocityThresholdPx
                sheetState.onCollapsed    = onClose
            }

            // Initial entry: wait for the first positive max height, then
            // snap and expand.
            LaunchedEffect(sheetState) {
                // Waits until maxHeight is above zero. With a bounded, non-zero popup height the
                // seeded value passes at once. A zero height waits for onSizeChanged to report a
                // real size. snapAndExpand then runs once per holder.
                snapshotFlow { sheetState.maxHeight }
                    .first { height -> height > 0f }
                sheetState.snapAndExpand()
            }

            // Built once per sheet so the modifier chain keeps the same
            // connection.
            val nestedScrollConnection = remember {
                sheetState.nestedScrollConnection()
            }
            // Each vertical drag delta in pixels goes straight to the holder, which owns the
            // offset.
            val draggableState = rememberDraggableState { dy ->
                sheetState.dragBy(dy)
            }

            // Scrim - fades in as the sheet rises. Tapping it closes
            // only when [enabled].
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = sheetState.progress }
                    .background(scrimColor)
                    .then(
                        if (enabled) Modifier.clickableNoIndication(onClose)
                        else Modifier
                    )
                    .testTag("ui-shell:compact-sheet-scrim"),
            )

            // Full screen drops the rounded corners, the border and the 94 % height cap, and adds
            // the shell's top inset padding.
            val isFullScreen = height == CompactSheetHeight.FullScreen
            val sheetShape = if (isFullScreen) {
                RectangleShape
            } else {
                RoundedCornerShape(
                    topStart = Dimens.spacingLg,
                    topEnd   = Dimens.spacingLg,
                )
            }

            // union takes the larger bottom inset per side. For example, with an 80 px navigation
            // bar and a 900 px keyboard, the sheet is padded by 900 px, and by 80 px once the
            // keyboard hides.
            val sheetInsets: WindowInsets = WindowInsets.ime
                .union(WindowInsets.navigationBars)
                .only(WindowInsetsSides.Bottom)

            // Sheet panel - anchored bottom, height claims up to 94 %
            // of the popup bounds unless full screen. Translation is read
            // inside graphicsLayer.
            val sheetModifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .then(
                    if (isFullScreen) Modifier.fillMaxHeight()
                    else Modifier.heightIn(max = maxHeight * 0.94f)
                )
                .graphicsLayer { translationY = sheetState.offset }
                .onSizeChanged { size ->
                    // Report the measured sheet height to the state holder.
                    sheetState.maxHeight = size.height.toFloat()
                }
                .then(modifier)
                .semantics { dialog() }
                .clip(sheetShape)
                .background(sheetColor)
                .then(
                    if (isFullScreen) Modifier
                    else Modifier.border(
                        width = TangleDesignSystem.strokes.width,
                        color = TangleDialogDefaults.colors.border,
                        shape = sheetShape,
                    )
                )
                .nestedScroll(nestedScrollConnection)
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Vertical,
                    enabled = enabled,
                    startDragImmediately = false,
                    onDragStarted = { sheetState.cancelAnimation() },
                    onDragStopped = { velocity ->
                        sheetState.settleAfterFling(velocity)
                    },
                )
                .then(
                    if (isFullScreen) {
                        // Applied only in full screen, after the drag and nested-scroll handlers,
                        // so it pads content rather than moving the sheet.
                        ShellChromeLocals.compactTopInsetPadding(Modifier)
                    } else {
                        Modifier
                    }
                )
                .windowInsetsPadding(sheetInsets)

            // The order of the modifier chain matters. The caller's modifier comes after
            // translation and size reporting, so it moves with the sheet. Clipping comes before
            // the background so the corners are cut. nestedScroll sits outside draggable so child
            // scrolls reach the connection first. Because graphicsLayer does not change layout,
            // the reported height ignores translationY and includes the inset padding further in.
            // A cap of 0.94 of an 800 dp popup gives at most 752 dp.
            Box(
                modifier = sheetModifier,
                contentAlignment = Alignment.TopStart,
            ) {
                // Filling the height only in full screen lets a Content-height sheet shrink to its
                // slots.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (isFullScreen) Modifier.fillMaxHeight() else Modifier),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Every slot below sees LocalSheetExpanded as true. Since the local is static,
                    // a change to it would recompose the whole subtree, but here it is constant.
                    CompositionLocalProvider(LocalSheetExpanded provides true) {
                        if (header != null) {
                            header()
                        } else {
                            // With no header, this gap keeps the first content clear of the
                            // grabber drawn on top.
                            Spacer(Modifier.height(SectionSpacing))
                        }
                        sheetContent()
                        // body needs the Column receiver, so it is called with this@Column, while
                        // the other slots take no receiver.
                        body?.invoke(this@Column)
                        miniPlayer?.invoke()
                        footer?.invoke()
                    }
                }
                // Drawn after the Column in the same Box, so it overlays the top of the content. A
                // disabled sheet also loses its drag handle and its accessibility close action.
                if (enabled) {
                    CompactSheetGrabber(onClose = onClose)
                }
            }
            // Runs in the full-popup BoxWithConstraints scope after the sheet, so it draws above
            // both scrim and sheet and does not follow the sheet's translation.
            boxSlot?.invoke(this@BoxWithConstraints)
        }
    }
}

// ────────────────────────────────────────────────────────────────────────
// Internal - grabber
// ────────────────────────────────────────────────────────────────────────

/**
 * Top centered horizontal pill. Hosts the dismiss semantics
 * ("Drag handle" with an activated `Close` click action) for
 * accessibility tooling.
 */
@Composable
private fun BoxScope.CompactSheetGrabber(onClose: () -> Unit) {
    // The pill has no pointer input of its own. Dragging it works through the sheet's draggable,
    // and closing from it is available only as an accessibility action.
    val grabberColor = DesignColors.AccentTheme.AccentPrimary.instance.tone3
    Box(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = GrabberTopPadding)
            .width(GrabberWidth)
            .height(GrabberHeight)
            .clip(CircleShape)
            .background(grabberColor)
            .semantics {
                contentDescription = "Drag handle"
                // Returning true reports the action as handled to accessibility services.
                onClick(label = "Close") {
                    onClose()
                    true
                }
            }
            .testTag("ui-shell:compact-sheet-grabber"),
    )
}

// ────────────────────────────────────────────────────────────────────────
// Callback helper
// ────────────────────────────────────────────────────────────────────────

/**
 * Returns a stable callback that always invokes the most recent [block].
 */
@Composable
fun rememberCallingNewest(block: () -> Unit): () -> Unit {
    // Holds the newest block passed on each recomposition; the unkeyed remember below returns one
    // lambda for the composable's lifetime, which reads latest each time it is called.
    val latest by rememberUpdatedState(block)
    return remember { { latest() } }
}
