package com.velnoro.mobile.ui.shell.host

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.unit.Constraints
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactDestination
import com.velnoro.player.ui.shell.compact.CompactPage
import com.velnoro.player.ui.shell.compact.CompactShellController
import com.velnoro.player.ui.shell.compact.CompactTransitions
import kotlin.math.max

// Placements for the content slot: at the origin, or shifted down by the
// difference between the slot's maximum height and the measured height.
private fun (Placeable.PlacementScope).placeAtOrigin(placeable: Placeable) =
    placeable.place(0, 0)

/**
 * With a latched height above the maximum the offset is negative, e.g. 600 - 800 = -200, so the
 * content's top is placed above the slot and its bottom edge stays aligned.
 */
private fun (Placeable.PlacementScope).placeWithOffset(placeable: Placeable, maxHeight: Int, height: Int) =
    placeable.place(0, maxHeight - height)

/**
 * Layout of the shell's content slot. Unbounded heights measure the content
 * unchanged. For a bounded height the content is measured at one exact height
 * and bottom-aligned in the slot; with [latchHeight] that height never drops
 * below the one kept in [heightHolder], and with either flag the used height
 * is stored there.
 */
private fun MeasureScope.measureShellSlot(
    latchHeight: Boolean,
    heightHolder: IntArray,
    recordHeight: Boolean,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Without a bounded height there is nothing to latch or bottom-align against, so the holder is
    // neither read nor written here.
    if (!constraints.hasBoundedHeight) {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) { placeAtOrigin(placeable) }
    }
    val maxHeight = constraints.maxHeight
    // Latching keeps the slot from shrinking: after a measure at 800 px, a later maximum of 600 px
    // still measures the content at 800 px.
    val height = if (latchHeight) max(heightHolder[0], maxHeight) else maxHeight
    if (latchHeight || recordHeight) {
        // The stored height feeds later measures of this slot when latching is on.
        heightHolder[0] = height
    }
    // Pinning both bounds to one height forces the content to exactly that size, whatever it would
    // choose on its own.
    val placeable = measurable.measure(constraints.copy(minHeight = height, maxHeight = height))
    // The layout reports the incoming maximum height, not the latched one, so the slot never
    // claims more space than its parent offers.
    return layout(constraints.maxWidth, maxHeight) { placeWithOffset(placeable, maxHeight, height) }
}

private fun GraphicsLayerScope.hideLayer() {
    // Zero alpha hides the drawing without removing the content from layout or composition.
    alpha = 0f
}

/** Empty semantics block. */
private fun SemanticsPropertyReceiver.noSemantics() = Unit

// Measures the content but takes no space and places nothing.
private fun MeasureScope.measureWithoutPlacing(measurable: Measurable, constraints: Constraints): MeasureResult {
    // The content is still measured, so the measure pass runs, though it takes up no space.
    measurable.measure(constraints)
    return layout(0, 0) {}
}

private fun SemanticsPropertyReceiver.markInvisibleToUser() {
    invisibleToUser()
}

/** Search Everywhere page content, shown while [isVisible] and drawn at [alpha]. */
@Composable
private fun CompactSearchEverywherePage(
    isVisible: Boolean,
    alpha: Float,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.graphicsLayer { this.alpha = alpha },
        contentAlignment = Alignment.Center,
    ) {
        // When hidden, the content leaves composition and loses any state not saved outside it.
        if (isVisible) content()
    }
}

/** Page hosting a nested Sync resolve flow in the compact shell. */
@Composable
private fun CompactNestedSyncResolvePage(
    content: @Composable () -> Unit,
    header: @Composable () -> Unit,
    tag: String,
) {
    Box(modifier = Modifier.fillMaxSize().testTag(tag)) {
        // The header is composed first, so content drawn later in the same box sits on top where
        // they overlap.
        header()
        content()
    }
}
