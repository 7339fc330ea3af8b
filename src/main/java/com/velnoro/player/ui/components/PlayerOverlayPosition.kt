package com.velnoro.player.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Keeps [offset] within the range left by the two sizes; unchanged while either size is zero.
 */
internal fun clampOffset(offset: IntOffset, size: IntSize, containerSize: IntSize): IntOffset {
    // Before layout the sizes are zero; clamping then would collapse every offset to the origin.
    if (size == IntSize.Zero || containerSize == IntSize.Zero) return offset
    // x runs from -maxLeft up to 0, e.g. width 500, container 200 gives -300..0.
    val maxLeft = (size.width - containerSize.width).coerceAtLeast(0)
    // y runs from 0 up to maxTop, and a container taller than the area pins y to 0.
    val maxTop = size.height - containerSize.height
    return IntOffset(
        x = offset.x.coerceIn(-maxLeft, 0),
        y = offset.y.coerceIn(0, maxTop.coerceAtLeast(0)),
    )
}

/**
 * The floating player state provided to the composition; `null` when none is provided.
 */
internal val LocalFloatingPlayerState: ProvidableCompositionLocal<FloatingPlayerState?> =
    staticCompositionLocalOf { null }

/**
 * What a host shows with the floating player, above its header (the desktop player's queue panel);
 * `null` when there is none.
 */
val LocalFloatingPlayerAccessory: ProvidableCompositionLocal<(@Composable () -> Unit)?> =
    staticCompositionLocalOf { null }

/**
 * Returns the current floating player state, or `null` in the compact shell or when none is provided.
 */
@Composable
internal fun floatingPlayerPosition(): FloatingPlayerState? =
    if (LocalShellChrome.current == ShellChrome.Compact) null else LocalFloatingPlayerState.current

/**
 * Lets this element drag the floating player and saves the position when a drag ends.
 * Returns the modifier unchanged when there is no player state.
 */
@Composable
internal fun Modifier.playerDragHandle(): Modifier {
    // With no state the drag handle adds no hover icon and no gesture.
    val state = floatingPlayerPosition() ?: return this
    return pointerHoverIcon(PointerIcon.Hand, overrideDescendants = true)
        .pointerInput(state) {
            // Keyed on state, so the gesture restarts when a different state is provided.
            detectDragGestures(
                onDrag = { change, delta ->
                    change.consume()
                    state.drag(delta)
                },
                onDragEnd = { state.save() },
            )
        }
}
