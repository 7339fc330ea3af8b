/*
 * Shows a full-screen overlay in a Popup for the current session of a ContextMenuState. The
 * overlay has a scrim, an enlarged preview of the source item drawn from the session's graphics
 * layer, and a scrollable, grouped menu placed beside that preview. CompactContextMenuHost runs
 * the per-session side effects (dialog notifications, haptic, item timeout) and hosts
 * CompactContextMenuLayer. The layer drives three Animatables keyed to the session and works out
 * the safe area, the scaled source frame and the menu size, then asks CompactContextMenuPlacement
 * where the preview and the menu go. As rows are laid out, their window bounds are recorded by
 * test tag; finalSelection hit-tests the session's anchor and tap points against those bounds to
 * highlight or select an item. Closing plays an exit animation, makes the source visible again and
 * then calls state.discard(session).
 */
package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.window.Popup

import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.motion.LocalReduceMotion
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.LocalDialogController
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.player.ui.shell.compact.ZeroOffsetPopupPositionProvider
import com.velnoro.player.ui.shell.compact.useBlackScrim

import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val backdropTint: Color = DesignColors.Background.Neutral.surfaceSubtle.copy(alpha = 0.97f)
private val pressedBackground: Color = DesignColors.Background.Neutral.surfaceHighlight
private val dividerColor: Color = DesignColors.Border.Neutral.divider
private val separatorColor: Color = DesignColors.Border.Neutral.outline
private val menuBackground: Color = DesignColors.Background.Neutral.surface
private val accentTextColor: Color = DesignColors.Text.Status.danger
private val textColor: Color = DesignColors.Text.Neutral.primary
private val disabledTextColor: Color = DesignColors.Text.Neutral.disabled
/**
 * scrimColor is used behind the menu when useBlackScrim() returns true; otherwise dimmedScrimColor
 * is used.
 */
private val scrimColor: Color = Color.Black.copy(alpha = 0.3f)
private val dimmedScrimColor: Color = DesignColors.Background.Neutral.surface.copy(alpha = 0.82f)

@Composable
internal fun CompactContextMenuHost(state: ContextMenuState) {
    // Nothing is composed while there is no current session, so the popup exists only for the
    // lifetime of a session.
    val session = state.current ?: return
    val dialogController = LocalDialogController.current
    val haptic = LocalHapticFeedback.current
    val active = !session.closing
    // Keying on active means that when the session starts closing, this effect is disposed and
    // notifyDialogHidden runs. The effect that replaces it has active false, so it notifies
    // nothing on start or on dispose. Each open therefore pairs exactly one shown call with one
    // hidden call.
    DisposableEffect(session, dialogController, active) {
        if (active) dialogController?.notifyDialogShown()
        onDispose {
            if (active) dialogController?.notifyDialogHidden()
        }
    }

    // Keyed only on the session, so the long-press haptic fires once per session rather than on
    // every recomposition.
    LaunchedEffect(session) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    // Give up on the menu if its items have not arrived in time.
    LaunchedEffect(session) {
        // The groups are checked only once, after the delay; if they arrived earlier, the effect
        // simply ends.
        delay(1500)
        if (session.groups == null) state.closeCurrent()
    }

    // The popup is dismissed by back or outside requests, which route to the same closeCurrent
    // used by the scrim tap.
    Popup(
        popupPositionProvider = ZeroOffsetPopupPositionProvider,
        onDismissRequest = state::closeCurrent,
        properties = createPopupProperties()
    ) {
        CompactContextMenuLayer(session = session, state = state)
    }
}

/**
 * Renders the scrim, preview and menu for one session and owns their enter and exit animations.
 * Window-coordinate inputs (source bounds, touch point, row bounds) are translated into this
 * layer's local space through rootOriginState.
 */
@Composable
private fun CompactContextMenuLayer(session: MenuSession, state: ContextMenuState) {
    val reduceMotion = LocalReduceMotion.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val measurer = rememberTextMeasurer()
    // appear (0 to 1) drives the scrim alpha and the preview's scale, shift, shadow and corners.
    // menuReveal (0 to 1) drives the menu. dismissFade starts at 1 and is lowered only when a
    // session closes while opening.
    val appear = remember(session) { Animatable(0f) }
    val menuReveal = remember(session) { Animatable(0f) }
    val dismissFade = remember(session) { Animatable(1f) }
    // Restarts whenever closing flips. While the session is open, only the appear animation is
    // launched and the effect returns. Once it is closing, one of the two exit paths below runs,
    // and each ends by discarding the session.
    LaunchedEffect(session, session.closing) {
        if (!session.closing) {
            launch {
                appear.animateTo(1f, if (reduceMotion) tween(80) else spring(dampingRatio = 0.8f, stiffness = 400f))
            }
            return@LaunchedEffect
        }
        // Closing while opening: all three values fade out over 80 ms together. The source is made
        // visible first so that it shows through the fading preview. Discard waits for appear to
        // finish.
        if (session.opening) {
            session.sourceVisible = true
            launch { menuReveal.animateTo(0f, tween(80)) }
            launch { dismissFade.animateTo(0f, tween(80)) }
            appear.animateTo(0f, tween(80))
            state.discard(session)
            return@LaunchedEffect
        }
        // Normal close: the menu fades in parallel while appear settles back to 0. A damping ratio
        // of 1 keeps that spring from overshooting, and the source reappears only after the
        // preview is back at rest.
        launch { menuReveal.animateTo(0f, tween(80)) }
        appear.animateTo(0f, if (reduceMotion) tween(80) else spring(dampingRatio = 1f, stiffness = 400f))
        session.sourceVisible = true
        // Let the source item draw again for a few frames before the overlay goes away.
        repeat(3) { withFrameNanos { } }
        state.discard(session)
    }

    val sections = session.groups
    // Keying on whether sections is null makes the reveal run once, when the items first arrive,
    // and never for a session that is already closing.
    LaunchedEffect(session, sections != null) {
        if (sections != null && !session.closing) {
            menuReveal.animateTo(1f, if (reduceMotion) tween(80) else spring(dampingRatio = 0.8f, stiffness = 1500f))
        }
    }

    // Maps each row's test tag to its bounds in window coordinates, filled by onGloballyPositioned
    // on the rows. Because it is snapshot state, the selection below recomposes when the bounds
    // change.
    val snapshots = remember(session) { mutableStateMapOf<String, Rect>() }
    // currentSelection is recomputed on each recomposition from anchorOffset, so a moving finger
    // updates the highlighted row.
    val currentSelection = session.anchorOffset?.let { finalSelection(snapshots, session = session, point = it) }

    // Keyed on the tag, so a tick fires each time the highlight moves onto a different item;
    // moving off all items gives a null selection and no tick.
    LaunchedEffect(currentSelection?.testTag) {
        if (currentSelection != null) haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
    }

    // A new tapOffset is hit-tested once and passed to state.select only if it lands on a row.
    LaunchedEffect(session.tapOffset) {
        val point = session.tapOffset
        if (point != null) {
            finalSelection(snapshots, session, point)?.let { state.select(it) }
        }
    }

    // Window position of this layer, used to convert window coordinates into local ones.
    val rootOriginState = remember(session) { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                rootOriginState.value = coordinates.positionInWindow()
            }
            .semantics { paneTitle = session.title }
            .testTag("compact-context-menu")
    ) {
        val rootOrigin = rootOriginState.value
        val safeDrawing = WindowInsets.safeDrawing
        // Inset rectangle in layer space. Left and top subtract the layer origin and are clamped
        // at zero; right and bottom are measured from the layer's maximum size. Example: a top
        // inset of 24 px with rootOrigin.y of 0 gives a top of 24.
        val safeRect = Rect(
            left = (safeDrawing.getLeft(density, LayoutDirection.Ltr) - rootOrigin.x).coerceAtLeast(0f),
            top = (safeDrawing.getTop(density) - rootOrigin.y).coerceAtLeast(0f),
            right = constraints.maxWidth.toFloat() - safeDrawing.getRight(density, LayoutDirection.Ltr),
            bottom = constraints.maxHeight.toFloat() - safeDrawing.getBottom(density)
        )
        // The source bounds are in window coordinates; move them into this layer's space.
        val anchor = session.bounds.translate(-rootOrigin)
        val horizontalPadding = 8f * density.density
        // Shrinks the preview by 8 dp on each side, clamped to between 0.85 and 1. Example at
        // density 2.5: a 400 px anchor gives (400 − 40) / 400 = 0.9, while a 100 px anchor gives
        // 0.6, which clamps to 0.85. A zero width skips the division and uses 1.
        val scale = if (reduceMotion || anchor.width <= 0f) 1f else ((anchor.width - (horizontalPadding * 2)) / anchor.width).coerceIn(0.85f, 1f)
        // Empty groups are dropped so that no blank section or stray divider is drawn.
        val visibleRows = sections.orEmpty().filter { it.isNotEmpty() }
        val labelStyle = MenuLabelStyle()
        val maxLabelWidth = (186f * density.density).roundToInt()
        // Labels are measured with the same style, the same 2-line cap and a 186 dp width as the
        // rendered rows, so these counts match the row heights that MenuSizer computes.
        val lineCounts = remember(visibleRows, labelStyle, density) {
            visibleRows.map { row ->
                row.map { item ->
                    measurer.measure(
                        text = item.label,
                        style = labelStyle,
                        maxLines = 2,
                        constraints = Constraints(maxWidth = maxLabelWidth)
                    ).lineCount
                }
            }
        }
        val menuWidth = 250f * density.density
        // The sizer returns a density-independent height, which is converted to pixels here so
        // that it is in the same units as menuWidth and safeRect.
        val measuredHeight = MenuSizer.menuHeight(lineCounts, density.fontScale) * density.density
        // The anchor shrunk about its centre by scale. Example: a 400×200 anchor at 0.9 is inset
        // 20 px horizontally and 10 px vertically.
        val sourceFrame = Rect(
            left = anchor.left + anchor.width * (1 - scale) / 2,
            top = anchor.top + anchor.height * (1 - scale) / 2,
            right = anchor.right - anchor.width * (1 - scale) / 2,
            bottom = anchor.bottom - anchor.height * (1 - scale) / 2
        )
        val placement = CompactContextMenuPlacement.make(
            sourceFrame,
            Size(menuWidth, measuredHeight),
            safeRect,
            session.touchPosition.x - rootOrigin.x,
            8f * density.density,
            16f * density.density
        )
        // The scrim fades with appear, and a short tap on it closes the menu.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = appear.value.coerceIn(0f, 1f) }
                .background(if (useBlackScrim()) scrimColor else dimmedScrimColor)
                .dismissOnTap(state, session)
                .testTag("compact-context-menu:backdrop")
        )

        // On open, the preview grows from 0.97 to scale as appear goes from 0 to 1. On close, the
        // start value becomes 1, so as appear falls back to 0 the preview returns from scale to
        // full size.
        val restingScale = if (reduceMotion) 1f else 0.97f
        Box(
            modifier = Modifier
                .offset { IntOffset(anchor.left.roundToInt(), anchor.top.roundToInt()) }
                .size(with(density) { anchor.width.toDp() }, with(density) { anchor.height.toDp() })
                .graphicsLayer {
                    // While opening, progress is pinned at 1 so that the preview keeps its target
                    // size and shift while dismissFade fades it out.
                    val progress = if (session.opening) 1f else appear.value
                    alpha = dismissFade.value
                    val layerScale = lerp(if (session.closing) 1f else restingScale, scale, progress)
                    scaleX = layerScale
                    scaleY = layerScale
                    // The shift, shadow and corners clamp progress to the range 0 to 1, but the
                    // scale does not, so spring overshoot shows only in the scale.
                    translationY = placement.previewShiftY * progress.coerceIn(0f, 1f)
                    shadowElevation = 16.dp.toPx() * progress.coerceIn(0f, 1f)
                    shape = RoundedCornerShape(12.dp * progress.coerceIn(0f, 1f))
                    clip = true
                }
                .background(
                    menuBackground.copy(
                        alpha = if (session.opening) 1f else appear.value.coerceIn(0f, 1f)
                    )
                )
                .drawWithContent { drawLayer(session.layer) }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = "Open",
                    role = Role.Button,
                    onClick = { state.open() }
                )
                .testTag("compact-context-menu:preview")
        )

        if (visibleRows.isNotEmpty()) {
            // Grow the menu out of the corner that faces the preview.
            val menuOrigin = TransformOrigin(
                if (placement.alignEnd) 1f else 0f,
                if (placement.below) 0f else 1f
            )
            // The height comes from placement rather than from measuredHeight, and the column
            // scrolls when its content is taller than that height.
            Column(
                modifier = Modifier
                    .offset { IntOffset(placement.menuOffset.x.roundToInt(), placement.menuOffset.y.roundToInt()) }
                    .size(250f.dp, with(density) { placement.menuHeight.toDp() })
                    .graphicsLayer {
                        val reveal = menuReveal.value
                        alpha = reveal.coerceIn(0f, 1f)
                        // The menu scales from 0.8 to 1 as it is revealed, unless reduce motion is
                        // on.
                        val menuScale = if (reduceMotion) 1f else lerp(0.8f, 1f, reveal)
                        scaleX = menuScale
                        scaleY = menuScale
                        transformOrigin = menuOrigin
                        shadowElevation = 20.dp.toPx()
                        shape = RoundedCornerShape(14.dp)
                        clip = true
                    }
                    .background(backdropTint)
                    .verticalScroll(rememberScrollState())
                    .testTag("compact-context-menu:menu")
            ) {
                // Sections after the first are preceded by an 8 dp gap with a 1 dp line drawn
                // through its middle.
                visibleRows.forEachIndexed { sectionIndex, section ->
                    if (sectionIndex > 0) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8f.dp)
                                .drawBehind {
                                    dividerLine()
                                }
                        )
                    }

                    // lineCounts is built from visibleRows with the same nesting, so the section
                    // and row indices line up.
                    section.forEachIndexed { rowIndex, item ->
                        CompactContextMenuRow(
                            item = item,
                            lineCount = lineCounts[sectionIndex][rowIndex],
                            isSelected = item.testTag == currentSelection?.testTag,
                            hasNext = rowIndex < section.lastIndex,
                            onClick = { state.select(item) },
                            modifier = Modifier.onGloballyPositioned { coordinates ->
                                snapshots[item.testTag] = coordinates.boundsInWindow()
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Closes the menu when a press on the scrim ends within the time limit set by
 * shouldTriggerLongPress. Cancelled gestures, longer presses and presses made while the session is
 * already closing are ignored.
 */
private fun Modifier.dismissOnTap(state: ContextMenuState, session: MenuSession): Modifier =
    pointerInput(state, session) {
        awaitEachGesture {
            val down = awaitFirstDown()
            val up = waitForUpOrCancellation()
            // Example: a press released after 250 ms closes the menu, while one held for 500 ms
            // does not.
            if (up != null && !session.closing && shouldTriggerLongPress(up.uptimeMillis - down.uptimeMillis)) {
                state.closeCurrent()
            }
        }
    }

/**
 * Takes the first recorded rectangle that contains the point and returns the item with that tag
 * from the session's current groups. Returns null when no rectangle contains the point or when the
 * tag is no longer among the groups.
 */
private fun finalSelection(rects: SnapshotStateMap<String, Rect>, session: MenuSession, point: Offset): MenuItem? {
    val bestKey = rects.entries.firstOrNull { (_, rect) -> rect.contains(point) }?.key ?: return null
    return session.groups.orEmpty().flatten().firstOrNull { it.testTag == bestKey }
}

/**
 * Shared by line measurement and row rendering so that the two agree on wrapping.
 */
@Composable
private fun MenuLabelStyle(): TextStyle =
    TangleDesignSystem.typography.body.copy(fontSize = 17.sp, lineHeight = 22f.sp)

/**
 * One menu item row, whose height depends on its measured line count and the font scale. It is
 * highlighted while pressed or selected.
 */
@Composable
private fun CompactContextMenuRow(
    item: MenuItem,
    lineCount: Int,
    isSelected: Boolean,
    hasNext: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    val fontScale = LocalDensity.current.fontScale
    // Disabled takes priority over destructive when choosing the colour.
    val contentColor = if (!item.enabled) disabledTextColor else if (item.destructive) accentTextColor else textColor
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(MenuSizer.minRowHeight(fontScale, lineCount).dp)
            .background(if (!isPressed && !isSelected || !item.enabled) Color.Transparent else pressedBackground)
            .drawBehind { drawRowDivider(hasNext) }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = item.enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 16.dp)
            .testTag(item.testTag),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TangleText(
            text = item.label,
            modifier = Modifier.weight(1f),
            style = MenuLabelStyle(),
            color = contentColor,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The icon is optional and uses the same tint as the label.
        item.icon?.let { icon ->
            TangleIcon(icon, contentDescription = null, modifier = Modifier.size(20f.dp), tint = contentColor)
        }
    }
}

/**
 * Returns true only for presses shorter than 400 ms; 399 gives true and 400 gives false.
 */
fun shouldTriggerLongPress(elapsedMillis: Long): Boolean = elapsedMillis < 400L

/**
 * Draws a 1 dp horizontal line across the vertical centre of the gap between sections.
 */
private fun DrawScope.dividerLine() {
    drawLine(
        color = separatorColor,
        start = Offset(0f, size.height / 2),
        end = Offset(size.width, size.height / 2),
        strokeWidth = 1f.dp.toPx()
    )
}

private fun DrawScope.drawRowDivider(visible: Boolean) {
    if (!visible) return
    val strokeWidth = 0.5f.dp.toPx()
    // The line is raised by half its stroke width so that the whole 0.5 dp stroke stays inside the
    // row's bounds.
    drawLine(
        color = dividerColor,
        start = Offset(0f, size.height - strokeWidth / 2),
        end = Offset(size.width, size.height - strokeWidth / 2),
        strokeWidth = strokeWidth
    )
}
