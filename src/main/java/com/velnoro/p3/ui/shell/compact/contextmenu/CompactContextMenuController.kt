/*
 * Gives compact-layout rows their tap and long-press context-menu behavior. An optional controller
 * comes from a composition local, rememberCompactContextMenuSource wraps it with a remembered
 * graphics layer into a per-row MenuPreview, and compactContextMenuGestures drives that preview
 * from pointer input. A tap that lifts before the long-press timeout runs onClick. A hold past the
 * timeout opens the menu at the press point, then passes that pointer's moves to openAt and its
 * lift to releaseAt. Pressed state goes through the shared interaction source, which also feeds
 * the sink scale and the indication.
 */
package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.tokens.isDark
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * Context menu for the compact layout.
 *
 * - Short tap: activate the item's primary action.
 * - Long press: open the menu, then track the held pointer until it is released.
 */

/** The context-menu controller provided by the compact surface, if any. */
internal val LocalCompactContextMenu = staticCompositionLocalOf<ContextMenuState?> { null }

/**
 * Map the caller's typed sections onto [MenuItem]s, binding each item's action to
 * [dispatch].
 */
internal fun <A : Any> toMenuItems(
    sections: List<List<CompactMenuItem<A>>>,
    dispatch: (A) -> Unit,
): List<List<MenuItem>> = sections.map { section ->
    section.map { item ->
        MenuItem(
            label = item.label,
            icon = item.icon,
            testTag = item.testTag,
            destructive = item.destructive,
            enabled = item.enabled,
            onClick = { dispatch(item.action) },
        )
    }
}

/** What a row's long press opens its context menu through: its [MenuPreview]. */
internal typealias CompactContextMenuSource = MenuPreview

@Composable
internal fun rememberCompactContextMenuSource(key: Any, enabled: Boolean): MenuPreview? {
    // Rows under no provider read null here and get no menu source.
    val controller = LocalCompactContextMenu.current
    // A null result tells callers to leave out compactContextMenuGestures, which needs a non-null
    // MenuPreview.
    if (!enabled || controller == null) return null
    val graphicsLayer = rememberGraphicsLayer()
    // Keyed on all three inputs, so the same MenuPreview survives recomposition and
    // pointerInput(menuSource) keeps its running gesture loop.
    return remember(key, graphicsLayer, controller) {
        MenuPreview(key, graphicsLayer, controller)
    }
}

/** A row's tap and long press: a long press opens the row's context menu (titled [longClickLabel]) where it began. */
internal fun Modifier.compactContextMenuGestures(
    menuSource: MenuPreview,
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit,
    onLongClick: (Offset?) -> Unit,
    longClickLabel: String?,
    role: Role? = Role.Button,
): Modifier = this.composed {
    // The menu is opened before the caller's onLongClick runs. The position is null for
    // accessibility long clicks and the down point for touch.
    val openMenu: (Offset?) -> Unit = { position ->
        menuSource.openMenu(longClickLabel.orEmpty(), position, null)
        onLongClick(position)
    }
    // rememberUpdatedState lets the long-lived semantics and pointer lambdas call the newest
    // callbacks without restarting the loop, which is keyed only on menuSource.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(openMenu)

    // This pressed flag drives the sink scale below, so it follows the delayed Press and the
    // Release and Cancel emissions from the gesture loop.
    val pressed by interactionSource.collectIsPressedAsState()
    val isDarkPalette = isDark.current

    // Slight press-down scale on the row; no scale on the dark palette.
    val sinkScale by animateFloatAsState(
        targetValue = if (pressed && !isDarkPalette) 0.97f else 1.0f,
        animationSpec = tween(if (pressed) 400 else 120),
        label = "compact-context-menu-sink",
    )

    this
        .semantics {
            // With a null role, no role is set in semantics.
            if (role != null) {
                this.role = role
            }
            // Returning true reports the accessibility action as handled.
            onClick { currentOnClick(); true }
            onLongClick(label = longClickLabel) { currentOnLongClick(null); true }
        }
        .graphicsLayer {
            scaleX = sinkScale
            scaleY = sinkScale
        }
        .indication(interactionSource, LocalIndication.current)
        .pointerInput(menuSource) {
            // coroutineScope supplies launch, so interaction emits run beside pointer handling
            // instead of suspending it.
            coroutineScope {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val downPosition = down.position
                    val pressInteraction = PressInteraction.Press(downPosition)

                    // A gesture cancelled within 100 ms never shows the pressed state.
                    val sinkJob: Job = launch {
                        // Show the pressed state only after a short delay.
                        delay(100)
                        interactionSource.emit(pressInteraction)
                    }

                    // withTimeoutOrNull returns null both on timeout and when
                    // waitForUpOrCancellation returns null, so this flag tells a cancellation
                    // apart from a long press.
                    var cancelled = false
                    val longPressTimeout = viewConfiguration.longPressTimeoutMillis
                    val shortPressed = withTimeoutOrNull(longPressTimeout) {
                        waitForUpOrCancellation()
                            .also { if (it == null) cancelled = true }
                    }

                    if (cancelled) {
                        sinkJob.cancel()
                        // Cancel is emitted from a separate job so pointer handling is not held
                        // up.
                        launch { interactionSource.emit(PressInteraction.Cancel(pressInteraction)) }
                    } else if (shortPressed != null) {
                        // This is read before cancelling. If the delayed Press was never sent, it
                        // is sent now, so Release always follows a Press. For example, a 50 ms tap
                        // emits Press then Release back to back.
                        val sinkCompleted = !sinkJob.isActive
                        sinkJob.cancel()
                        launch {
                            if (!sinkCompleted) {
                                interactionSource.emit(pressInteraction)
                            }
                            interactionSource.emit(PressInteraction.Release(pressInteraction))
                        }
                        // Consuming the up keeps enclosing handlers from treating it as their own
                        // tap.
                        shortPressed.consume()
                        currentOnClick()
                    } else {
                        // Long press: open the menu and follow the same pointer until it lifts.
                        sinkJob.cancel()
                        // The row's pressed state ends once the menu opens, so the sink scale
                        // returns to 1.
                        launch { interactionSource.emit(PressInteraction.Release(pressInteraction)) }
                        // The menu opens at the down position, not where the pointer is once the
                        // timeout passes.
                        currentOnLongClick(downPosition)

                        while (true) {
                            // Only the original pointer is followed. If an event lacks it, the
                            // loop ends without calling releaseAt.
                            val change = awaitPointerEvent().changes
                                .firstOrNull { it.id == down.id } ?: break
                            // Each change is consumed so enclosing scroll handlers do not act on
                            // the drag while the menu is open.
                            change.consume()
                            if (change.pressed) {
                                // Each move while held passes the new position to openAt.
                                menuSource.openAt(change.position)
                            } else {
                                // The lift position goes to releaseAt, then awaitEachGesture waits
                                // for the next down.
                                menuSource.releaseAt(change.position)
                                break
                            }
                        }
                    }
                }
            }
        }
}
