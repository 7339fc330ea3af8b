package com.velnoro.app.ui.shell.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.velnoro.tangle.platform.WindowTranslucency
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.playlist.ui.dnd.DragState
import java.awt.MouseInfo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drag-preview window that follows the cursor while a drag is active.
 *
 * 1. Poll [DragState] — follow the cursor about every 16 ms.
 * 2. On commit: animate the window back to the position recorded when the
 *    drag started while this window fades out.
 * 3. Reset [DragState] once the release animation has finished.
 */
@Composable
fun LibraryDragSourceFeedback() {
    val active = remember { derivedStateOf { DragState.isActive } }
    val committed = remember { derivedStateOf { DragState.isCommitted } }
    val dragText = remember { derivedStateOf { DragState.draggedKey } }
    val dragPosition = remember { derivedStateOf { DragState.startOffset } }
    val dropBounds = remember { derivedStateOf { DragState.targetRect } }
    val dropText = remember { derivedStateOf { DragState.hoverKey } }

    // True once we've shown the initial tooltip — prevents flash when window first opens.
    var show by remember { mutableStateOf(false) }

    var dragStart by remember { mutableStateOf<Offset?>(null) }
    // Holds the seed position, which later becomes the release animation's target.
    val dragOffset = remember { mutableStateOf<Offset?>(null) }

    // Opacity of the preview, faded in on start and out on release.
    val fadeAlpha = remember { Animatable(0f) }
    // Animatable positions for the release animation.
    val animX = remember { Animatable(0f) }
    val animY = remember { Animatable(0f) }

    val isPerPixelTranslucent = WindowTranslucency.isPerPixelTranslucent

    // Only a per-pixel translucent window gets a fixed size. Otherwise, the unspecified size lets
    // the window size itself to its content.
    val windowState = if (isPerPixelTranslucent) {
        rememberWindowState(
            width = 320.dp,
            height = 40.dp,
        )
    } else {
        rememberWindowState(
            width = Dp.Unspecified,
            height = Dp.Unspecified,
        )
    }

    // ── Show window once the drag is registered ──────────────────────────────
    // Re-fires on commit; the commit guard keeps the fade-in animation from
    // restarting on the commit transition.
    LaunchedEffect(active.value, committed.value) {
        if (!active.value) {
            show = false
            fadeAlpha.snapTo(0f)
            return@LaunchedEffect
        }
        // Commit is handled entirely by the release effect below.
        if (committed.value) return@LaunchedEffect

        // Seed position immediately so the first frame lands in the right place.
        val pos: Offset? = pointerLocation() ?: dragPosition.value
        if (pos == null) return@LaunchedEffect
        dragStart = pos
        dragOffset.value = pos
        windowState.position = pos.toWindowPosition()
        fadeAlpha.snapTo(0f)
        // Short delay before the preview is shown.
        delay(80)
        // If the keys change during the delay, this effect is cancelled and show stays false.
        show = true
        fadeAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 120,
                easing = MotionTokens.Easings.emphasizedEasing,
            ),
        )
    }

    // ── Follow cursor while uncommitted, animate the release on commit ───────
    LaunchedEffect(active.value, committed.value) {
        if (!active.value) return@LaunchedEffect
        if (committed.value) {
            // Drag committed → run release animation.
            val startPos: Offset = pointerLocation() ?: dragStart ?: return@LaunchedEffect
            // The target is the position seeded at drag start. Without one, the window animates in
            // place and only fades.
            val targetPos: Offset = dragOffset.value ?: startPos

            animX.snapTo(startPos.x)
            animY.snapTo(startPos.y)
            dragStart = startPos
            windowState.position = startPos.toWindowPosition()

            show = true

            // Run position and opacity animations concurrently.
            coroutineScope {
                launch {
                    animX.animateTo(
                        targetValue = targetPos.x,
                        animationSpec = tween(
                            durationMillis = 300,
                            easing = MotionTokens.Easings.emphasizedEasing,
                        ),
                    )
                }
                launch {
                    animY.animateTo(
                        targetValue = targetPos.y,
                        animationSpec = tween(
                            durationMillis = 300,
                            easing = MotionTokens.Easings.emphasizedEasing,
                        ),
                    )
                }
                fadeAlpha.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = MotionTokens.Easings.emphasizedEasing,
                    ),
                )
            }

            // coroutineScope returns only after both position launches and the fade have finished.
            // The reset clears the active state, which makes the first effect hide the window.
            DragState.reset()
        } else {
            // Reads DragState directly rather than the derived values, because those were captured
            // when this effect launched and would not change inside the loop. The loop ends on
            // commit, and the key change then relaunches this effect into the release branch.
            while (DragState.isActive && !DragState.isCommitted) {
                pointerLocation()?.let { dragStart = it }
                delay(16)
            }
        }
    }

    // Returning here removes the Window from composition, which disposes it.
    if (!active.value || !show) return

    // While hovering a drop target, the target's key is shown only if the drag position lies
    // inside its bounds. A null drag position in that case skips the window for this composition.
    val text = if (committed.value || dropText.value == null) {
        dragText.value
    } else {
        val bounds = dropBounds.value
        if (
            bounds != null &&
            bounds.contains(dragPosition.value ?: return)
        ) {
            dropText.value
        } else {
            dragText.value
        }
    } ?: return
    // After commit the window follows the release animation; before commit it follows the polled
    // cursor.
    val pos = if (committed.value) Offset(animX.value, animY.value) else dragStart ?: return
    // ── Move window to the current preview position ──────────────────────────
    LaunchedEffect(pos) {
        windowState.position = pos.toWindowPosition()
    }

    Window(
        onCloseRequest = fun() {},
        state = windowState,
        title = "",
        undecorated = true,
        transparent = isPerPixelTranslucent,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        Box(
            modifier = if (isPerPixelTranslucent) {
                Modifier.alpha(fadeAlpha.value)
            } else {
                Modifier.background(DesignColors.ContrastTheme.ContrastPrimary.tone7)
            },
            contentAlignment = Alignment.TopStart,
        ) {
            TangleTooltip(text)
        }
    }
}

/**
 * Any failure to read the pointer, such as having no pointer device, yields null, so callers fall
 * back to stored positions.
 */
private fun pointerLocation(): Offset? = try {
    MouseInfo.getPointerInfo()?.location?.let { Offset(it.x.toFloat(), it.y.toFloat()) }
} catch (_: Throwable) {
    null
}

/**
 * Screen pixels map one-to-one to dp, with no density scaling.
 */
private fun Offset.toWindowPosition(): WindowPosition = WindowPosition.Absolute(x = x.dp, y = y.dp)
