package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Slot that lets sheets / popups position themselves ABOVE the
 * floating player.
 *
 * # How it works
 *
 * [AboveFloatingPlayer] wraps its content in a `Popup` and measures
 * the window position of a zero-size anchor box via
 * `Modifier.onGloballyPositioned`. The popup's position provider
 * keeps the popup above that anchor, and the popup's content height
 * is capped to `anchorTop - gap`.
 *
 * Defaults to `null`; [AboveFloatingPlayer] clears it again for its
 * own content.
 */
val LocalAboveContent: ProvidableCompositionLocal<(@androidx.compose.runtime.Composable () -> Unit)?> =
    staticCompositionLocalOf { null }

/**
 * Vertical gap between the popup's bottom edge and the mini-player's
 * top edge.
 */
private val AboveGap: Dp = 6.dp

/**
 * Wrap a sheet / dialog composable so it shifts ABOVE the floating
 * player.
 *
 * **Usage:**
 *
 * ```kotlin
 * AboveFloatingPlayer {
 *     ModalBottomSheet(...) { ... }
 * }
 * ```
 *
 * Renders [content] inside a non-focusable `Popup` positioned above
 * the measured anchor.
 */
@Composable
fun AboveFloatingPlayer(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // The gap is rounded to whole pixels once here so the position provider and the height cap
    // subtract the same integer.
    val gapPx = with(density) { AboveGap.roundToPx() }
    // Keyed on gapPx so a density change rebuilds the provider with the new gap, while other
    // recompositions keep the same instance.
    val positionProvider = remember(gapPx) {
        GapPositionProvider(gapPx)
    }

    // Y coordinate of the zero-size anchor box below, in window pixel
    // space; null until it has been positioned.
    var anchorYPx: Int? by remember { mutableStateOf<Int?>(null) }

    // The anchor has zero size, so measuring it takes no space in the caller's layout; only its
    // window Y is used.
    Box(
        Modifier
            .size(0.dp)
            .onGloballyPositioned { coords ->
                anchorYPx = coords.positionInWindow().y.roundToInt()
            },
    )

    Popup(
        popupPositionProvider = positionProvider,
        // Not focusable: the sheets / dialogs inside this popup own
        // their own focus. Clipping and dismiss-on-outside-click are
        // turned off.
        properties = PopupProperties(
            focusable = false,
            clippingEnabled = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // anchorYPx is read inside the popup's content, so each new anchor position recomposes
        // only this block and updates the height cap without rebuilding the popup.
        val topHeight = anchorYPx
        val baseModifier = if (topHeight != null) {
            // Cap the popup's content available height to
            // (anchor - gap) so a sheet that grew tall stays
            // above the player.
            Modifier.heightIn(
                max = with(density) { availableHeight(topHeight, gapPx).toDp() },
            )
        } else {
            // Until the first layout pass reports the anchor, no cap is applied, so the first
            // frame may extend over the player before it is measured.
            Modifier
        }
        Box(modifier = baseModifier, contentAlignment = Alignment.TopStart) {
            // Nested slot — clear it so content shown inside this
            // popup does not re-enter the slot.
            androidx.compose.runtime.CompositionLocalProvider(
                LocalAboveContent provides null,
            ) {
                // Content is still composed while the anchor is unknown, so it must tolerate being
                // laid out without a height limit.
                content()
            }
        }
    }
}

/**
 * Compute the maximum height a popup's content can occupy if it
 * should NOT overlap the floating player.
 *
 * @param anchorTopPx Y-pixel coordinate of the anchor's top edge.
 * @param gapPxBottom Vertical gap between the popup's bottom edge
 *   and the anchor's top edge (pixels).
 * @return `anchorTopPx - gapPxBottom`, never below 0.
 */
internal fun availableHeight(anchorTopPx: Int, gapPxBottom: Int): Int {
    // Example: anchor at 1800 px with a 6 dp gap at density 3 (18 px) gives 1782 px. An anchor
    // above the gap, such as 10 px, clamps to 0 rather than handing heightIn a negative max.
    return (anchorTopPx - gapPxBottom).coerceAtLeast(0)
}
