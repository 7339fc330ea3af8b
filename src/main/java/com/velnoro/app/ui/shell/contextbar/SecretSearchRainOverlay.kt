/*
 * Draws a full-screen rain of 72 randomized images falling top to bottom in a repeating
 * four-second linear cycle, plus a whitespace-stripping, lowercasing string helper.
 * SecretSearchRainOverlay owns one shared progress value and the remembered particles, and
 * RainDrops turns that progress into each particle's phase, position, sway and size.
 * applyRainLayer then adds per-particle scale and a slow spin at draw time.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.random.Random
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.the_cruz_bolt
import lanvera.composeapp.generated.resources.the_cruz_pink
import lanvera.composeapp.generated.resources.the_cruz_pink_halftone
import lanvera.composeapp.generated.resources.the_cruz_pink_wiggly
import lanvera.composeapp.generated.resources.the_cruz_purple
import lanvera.composeapp.generated.resources.the_cruz_purple_halftone
import lanvera.composeapp.generated.resources.the_cruz_purple_wiggly
import lanvera.composeapp.generated.resources.the_cruz_red
import lanvera.composeapp.generated.resources.the_cruz_red_halftone
import lanvera.composeapp.generated.resources.the_cruz_red_wiggly
import lanvera.composeapp.generated.resources.the_cruz_white_wiggly

/**
 * Drops every whitespace character and lowercases the rest, so " Foo Bar " becomes "foobar".
 */
fun normalize(value: String): String =
    value.filterNot(Char::isWhitespace).lowercase()

@Composable
fun SecretSearchRainOverlay() {
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, the loop starts once on entering composition and is cancelled on leaving.
    LaunchedEffect(Unit) {
        while (true) {
            // Resetting to 0 starts each pass anew; otherwise the value would stay at 1.
            progress.snapTo(0f)
            progress.animateTo(1f, tween(durationMillis = 4000, easing = LinearEasing))
        }
    }
    // The ratio is width over height: 1.112 makes those drops wider than tall, and the first one
    // square.
    val artwork = listOf(
        RainArtwork(painterResource(Res.drawable.the_cruz_bolt), 1f),
        RainArtwork(painterResource(Res.drawable.the_cruz_pink_halftone), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_pink_wiggly), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_pink), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_purple_halftone), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_purple_wiggly), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_purple), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_red_halftone), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_red_wiggly), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_red), 1.112f),
        RainArtwork(painterResource(Res.drawable.the_cruz_white_wiggly), 1.112f),
    )
    // Remembered so each drop keeps its random column, size (66 to 120 dp), scale (0.8 to 1.2),
    // angle and drift across recompositions; index 10 maps to artwork 10, and index 11 back to 1.
    val particles = remember {
        val random = Random.Default
        // Every ninth particle uses the first artwork; the rest cycle through the others.
        List(72) { index ->
            RainParticle(
                xFraction = random.nextFloat(),
                phaseOffset = random.nextFloat(),
                baseSize = random.nextInt(66, 121).dp,
                scale = 0.8f + random.nextFloat() * 0.4f,
                rotation = random.nextInt(0, 360).toFloat(),
                drift = random.nextInt(12, 37).toFloat(),
                artworkIndex = if (index % 9 == 0) 0 else 1 + ((index - 1) % (artwork.size - 1)),
            )
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        RainDrops(particles, progress, artwork, this)
    }
}

@Composable
private fun RainDrops(
    particles: List<RainParticle>,
    progress: Animatable<Float, AnimationVector1D>,
    artwork: List<RainArtwork>,
    scope: BoxWithConstraintsScope,
) {
    // Reading progress.value here recomposes this on each frame; adding the phase offset modulo 1
    // spreads the drops, e.g. 0.8 + 0.5 gives 0.3.
    particles.forEach { particle ->

        val progressValue =
            (progress.value + particle.phaseOffset) % 1f

        val travel = scope.maxHeight + 144.dp

        // At phase 0 y is -144 dp, above the top; at phase 1 it equals maxHeight: with 800 dp and
        // phase 0.5, y = 944 × 0.5 - 144 = 328 dp.
        val y =
            travel * progressValue - 144.dp

        // Sideways sway of at most drift dp either way, kept out of step between drops by the
        // offset term.
        val x =
            (sin(progressValue * 5f + particle.phaseOffset * 8f) *
                    particle.drift).dp

        val droplet = artwork[particle.artworkIndex]

        // Fits the drop in a baseSize box keeping its ratio: ratio 1.112 and base 100 dp give
        // width 100 dp and height about 89.9 dp.
        val width = if (droplet.aspectRatio >= 1f) {
            particle.baseSize
        } else {
            particle.baseSize * droplet.aspectRatio
        }

        val height = if (droplet.aspectRatio >= 1f) {
            particle.baseSize / droplet.aspectRatio
        } else {
            particle.baseSize
        }

        // Centres the image on its column plus sway: width 400 dp, xFraction 0.25, sway 10 dp and
        // image 100 dp give 100 + 10 - 50 = 60 dp.
        val startX =
            scope.maxWidth * particle.xFraction + x - (width / 2)

        Image(
            painter = droplet.painter,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .offset(startX, y)
                .size(width, height)
                .graphicsLayer {
                    applyRainLayer(
                        particle = particle,
                        progressValue = progressValue,
                    )
                },
        )
    }
}

private fun GraphicsLayerScope.applyRainLayer(
    particle: RainParticle,
    progressValue: Float,
) {
    scaleX = particle.scale
    scaleY = particle.scale
    // Adds 60 degrees of turn over each fall to the particle's fixed starting angle.
    rotationZ =
        particle.rotation + (progressValue * 60f)
}
