package com.velnoro.wobble.ui.shell.blob

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * The motion gate for the blob. When off, the frame loop does not run and the
 * blob keeps its current pose.
 */
private val motionEnabledLocal = staticCompositionLocalOf { true }

/**
 * Draws the dancing blob.
 *
 * @param dancing whether the blob dances.
 * @param bpm the song tempo driving the groove; null or values not above 1 fall
 *   back to 110.
 * @param engaged keeps the frame loop running even after the blob has settled;
 *   defaults to [dancing].
 */
@Composable
fun DancingBlob(
    dancing: Boolean,
    bpm: Int?,
    engaged: Boolean = dancing,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
) {
    DancingBlobCanvas(
        dancing = dancing,
        engaged = engaged,
        bpm = bpm,
        forcedMove = null,
        showDroplets = false,
        responseMode = BlobResponseMode.Simulated,
        color = color,
        modifier = modifier,
    )
}

/**
 * The blob-dev stage: the blob is always engaged while [dancing], [move] forces a
 * move (`null` leaves the choice to the timeline), and [showDroplets] toggles the
 * droplets.
 */
@Composable
fun DancingBlobDevStage(
    dancing: Boolean,
    bpm: Int?,
    move: BlobDanceMove?,
    showDroplets: Boolean,
    responseMode: BlobResponseMode = BlobResponseMode.Simulated,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
) {
    DancingBlobCanvas(
        dancing = dancing,
        engaged = dancing,
        bpm = bpm,
        forcedMove = move,
        showDroplets = showDroplets,
        responseMode = responseMode,
        color = color,
        modifier = modifier,
    )
}

/**
 * Provides the motion gate to [DancingBlob] instances below.
 */
@Composable
fun ProvideDancingBlobMotion(enabled: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(motionEnabledLocal provides enabled, content = content)
}

/**
 * The shared blob engine behind [DancingBlob] and [DancingBlobDevStage].
 */
@Composable
private fun DancingBlobCanvas(
    dancing: Boolean,
    engaged: Boolean,
    bpm: Int?,
    forcedMove: BlobDanceMove?,
    showDroplets: Boolean,
    responseMode: BlobResponseMode,
    color: Color,
    modifier: Modifier,
) {
    val motionEnabled = motionEnabledLocal.current
    val choreographer = choreographerLocal.current
    val animator = remember { BlobAnimator(0x5EED) }
    val trail = remember { BlobTrail() }

    // Anything not above 1 uses 110: null or 0 gives 110, 1 gives 110, 120 gives 120.
    val bpmValue = bpm?.toFloat()?.takeIf { it > 1f } ?: 110f
    // Written on every recomposition rather than keyed, so the running loop reads the latest
    // values.
    animator.setBpm(bpmValue)
    // The dancing flag picks between dancing and breathing, while the engaged parameter holds the
    // blob shown and keys the frame loop.
    animator.setDancing(dancing)
    animator.setEngaged(engaged)
    animator.setForcedMove(forcedMove)
    animator.setResponseMode(responseMode)
    animator.setBeatSync(motionEnabled)
    animator.setPoseSource(choreographer)

    // Ticks the animator once per frame while motion is enabled and the blob is
    // engaged or still settling; the first frame only syncs the time.
    LaunchedEffect(animator, engaged, motionEnabled) {
        // Reset each time the effect restarts on a key change, so a resumed loop never steps
        // across the time it was paused.
        var lastFrameNanos = 0L
        // Checked before every frame: once engaged turns false the loop keeps ticking until the
        // animator settles, then ends.
        while (motionEnabled && (engaged || !animator.isSettled)) {
            withInfiniteAnimationFrameNanos { frameTimeNanos ->
                animator.syncTime(frameTimeNanos)
                if (lastFrameNanos != 0L) {
                    // Nanoseconds to seconds: a 16_666_667 ns frame gap steps about 0.0167 s.
                    animator.step((frameTimeNanos - lastFrameNanos) / 1_000_000_000f)
                }
                lastFrameNanos = frameTimeNanos
            }
        }
    }

    // Clears the semantics so accessibility services skip the canvas.
    Canvas(modifier.clearAndSetSemantics {}) {
        drawBlob(animator, trail, showDroplets, color, this)
    }
}

/** Draws one blob frame for [animator], appending the sparkle trail. */
private fun drawBlob(
    animator: BlobAnimator,
    trail: BlobTrail,
    showDroplets: Boolean,
    color: Color,
    scope: DrawScope,
) {
    // Detail follows the shorter side: 200x100 px at density 2 gives 50 dp.
    val sizeDp = with(scope) { minOf(size.width, size.height).toDp() }
    drawBlob(
        scope = scope,
        frame = animator.pose,
        detail = detailForSize(sizeDp),
        trail = trail,
        falling = showDroplets,
        materialColor = color,
    )

}
