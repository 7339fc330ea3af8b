/*
 * Tracks how far a toolbar has slid up, from 0 to its measured height, and applies that offset
 * through a modifier that moves the toolbar up and fades it. The nested scroll connection moves
 * the offset with each scroll delta before the scrolling child gets it. After a fling it settles
 * the toolbar to fully shown or fully hidden. resetOffset and settleOffset share one Animatable
 * and copy each animated frame back into offset.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Velocity

@Stable
internal class CollapsingToolbarState {
    private var toolbarHeight by mutableIntStateOf(0)
    private var offset by mutableFloatStateOf(0f)
    private val offsetAnimation = Animatable(0f)

    val modifier: Modifier = Modifier
        .onSizeChanged { size ->
            toolbarHeight = size.height
            // Re-clamps the offset when the height changes, so a smaller toolbar is never pushed
            // past its own height.
            offset = offset.coerceIn(0f, size.height.toFloat())
        }
        .graphicsLayer {
            translationY = -offset
            // Fades to 0.4 at full collapse; for example, height 100 and offset 50 give 1 - 0.5 *
            // 0.6 = 0.7. The zero-height guard avoids dividing by zero before the first measure.
            alpha = 1f - (if (toolbarHeight > 0) offset / toolbarHeight else 0f) * 0.6f
        }

    val scrollConnection: NestedScrollConnection = CollapsingToolbarScrollConnection()

    suspend fun resetOffset() {
        if (offset == 0f) return
        // Scrolling changes offset without touching the Animatable, so it must first jump to the
        // current offset or the spring would start from a stale value.
        offsetAnimation.snapTo(offset)
        offsetAnimation.animateTo(
            targetValue = 0f,
            animationSpec = spring(
                stiffness = 700f,
            ),
        ) {
            offset = value
        }
    }

    // Settles a partially collapsed toolbar to fully shown or fully hidden, whichever is nearer.
    private suspend fun settleOffset() {
        val maxOffset = toolbarHeight.toFloat()
        if (maxOffset <= 0f || offset == 0f || offset == maxOffset) return
        // Picks the nearer end: with height 120, an offset of 70 goes to 120 and an offset of 50
        // goes to 0.
        val targetOffset = if (offset > maxOffset / 2f) maxOffset else 0f
        offsetAnimation.snapTo(offset)
        offsetAnimation.animateTo(
            targetValue = targetOffset,
            animationSpec = spring(
                stiffness = 700f,
            ),
        ) {
            offset = value
        }
    }

    private inner class CollapsingToolbarScrollConnection : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // An upward scroll has a negative y, which raises the offset. Returning Zero leaves
            // the whole delta to the child, so the list and toolbar move together.
            offset = (offset - available.y).coerceIn(0f, toolbarHeight.toFloat())
            return Offset.Zero
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            settleOffset()
            return Velocity.Zero
        }
    }
}
