/*
 * Animates a turning membership card. SauceBossCard advances an elapsed-time value once per frame,
 * turns it into a pose with poseAt and hands that pose to SauceBossCardSurface. The surface
 * applies the pose's rotations in a 3D graphics layer and draws either the front or the back face.
 * Motion is switched through motionEnabledLocal, which ProvideSauceBossCardMotion sets for its
 * content; when motion is off, the card shows the idle pose instead. The surface can also be
 * called directly with any pose, plus extra translation and scale.
 */
package com.velnoro.p3.ui.shell.branding.sauceboss

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.TangleDesignSystem

/** Whether [SauceBossCard] animates; enabled unless a provider turns it off. */
val motionEnabledLocal: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Cards composed inside content read enabled from motionEnabledLocal, unless a nested provider
 * overrides it.
 */
@Composable
fun ProvideSauceBossCardMotion(
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(motionEnabledLocal provides enabled, content = content)
}

/**
 * Card that keeps turning while [motionEnabledLocal] is true and rests in the idle pose otherwise.
 */
@Composable
fun SauceBossCard(
    accessCode: String?,
    modifier: Modifier = Modifier,
) {
    val motionEnabled = motionEnabledLocal.current
    var rotationDegrees by remember { mutableStateOf(0f) }

    // The effect restarts whenever motionEnabled changes, which cancels the running frame loop.
    // Turning motion off resets the value to 0, so a later restart begins at the start of the
    // cycle.
    LaunchedEffect(motionEnabled) {
        if (!motionEnabled) {
            rotationDegrees = 0f
            return@LaunchedEffect
        }

        // This is local to each run of the effect, so the first frame after a restart only records
        // its timestamp and adds no time; otherwise the first delta would be measured from zero
        // nanoseconds.
        var lastFrameNanos = 0L
        while (true) {
            withFrameNanos { frameNanos ->
                if (lastFrameNanos != 0L) {
                    // For example, at 7.99 with a 20 ms frame (20_000_000 ns) the sum is 8.01, and
                    // the modulo wraps it to about 0.01.
                    val deltaSeconds = (frameNanos - lastFrameNanos) / 1_000_000_000f
                    // Elapsed seconds, wrapped to an 8-second cycle.
                    rotationDegrees = (rotationDegrees + deltaSeconds) % 8f
                }
                lastFrameNanos = frameNanos
            }
        }
    }

    val pose =
        when {
            motionEnabled -> poseAt(rotationDegrees)
            else -> getIdlePose()
        }
    val spacing = TangleDesignSystem.spacing

    // Only the width is fixed here, as the sum of two spacing tokens; the surface's aspect ratio
    // then sets the height.
    SauceBossCardSurface(
        accessCode = accessCode,
        pose = pose,
        modifier = modifier.width(spacing.space160 + spacing.space32),
    )
}

/**
 * Renders the card in the given [pose], showing the front face or the mirrored back face.
 */
@Composable
fun SauceBossCardSurface(
    accessCode: String?,
    pose: SauceBossCardPose,
    modifier: Modifier = Modifier,
    translationX: Float = 0f,
    translationY: Float = 0f,
    surfaceScale: Float = 1f,
) {
    // A null or blank code gets the hidden-code description, so screen readers never announce an
    // empty code.
    val contentDescription = if (accessCode.isNullOrBlank()) {
        "Tangle membership card. Access code hidden under a scratch layer."
    } else {
        "Tangle membership card. Access code ${normalizeName(accessCode)}."
    }
    val radii = TangleDesignSystem.radii
    val shape = RoundedCornerShape(radii.card)

    Box(
        modifier = modifier
            .aspectRatio(0.6155914f)
            .testTag("ui-shell:settings:subscription:sauce-boss-card")
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // Translation, scale and rotation live in a graphics layer, so they change only drawing;
        // the outer Box keeps its measured size and semantics.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    this.translationX = translationX
                    this.translationY = translationY
                    scaleX = surfaceScale
                    scaleY = surfaceScale
                    rotationY = pose.rotationY
                    rotationX = pose.rotationX
                    rotationZ = pose.rotationZ
                    // Camera distance is given in pixels, so multiplying by density keeps the
                    // perspective the same across screen densities.
                    this.cameraDistance = 18f * density
                    transformOrigin = TransformOrigin.Center
                    // Together with shape, this clips the rotated content to the rounded card
                    // outline.
                    clip = true
                    this.shape = shape
                },
            contentAlignment = Alignment.TopStart,
        ) {
            if (pose.isFrontFacing) {
                SauceBossCardFront(
                    code = accessCode,
                    shineT = pose.shineCenter,
                    reveal = pose.shineStrength,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // When the outer layer is turned past edge-on, its content appears mirrored; this
                // extra 180-degree turn about Y flips the back face so it reads the right way
                // round.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { rotationY = 180f },
                    contentAlignment = Alignment.TopStart,
                ) {
                    SauceBossCardBack(
                        shineT = pose.shineCenter,
                        reveal = pose.shineStrength,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}
