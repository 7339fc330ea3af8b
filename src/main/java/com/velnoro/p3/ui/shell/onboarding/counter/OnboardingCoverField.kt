/*
 * Plays an onboarding animation of 7 to 9 cover tiles that fly in from the sides, spread across
 * the width, gather into a loose stack and then fade out. One Animatable holds elapsed
 * milliseconds on a shared timeline. OnboardingCoverField builds a pool of 30 generated seeds
 * spread across archetypes plus up to 30 artworks, creates randomized tile placements and runs the
 * timeline in a LaunchedEffect. On each frame every CoverTile's graphicsLayer calls
 * computeTileState with the elapsed value, and the field's own layer uses coverAlpha, so motion is
 * applied in the layer phase rather than by recomposition.
 */
package com.velnoro.p3.ui.shell.onboarding.counter

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import kotlin.random.Random

private val TileSize = 48.dp
private val TileShape = RoundedCornerShape(Dimens.spacingXs)

/**
 * Field of album-cover tiles that fly in from the sides, scatter, then gather into a stack.
 *
 * Unless [instant] or [animateIn] is set, the animation loops with freshly randomized tiles.
 */
@Composable
fun OnboardingCoverField(
    animateIn: Boolean,
    artworks: List<ImageItem>,
    modifier: Modifier = Modifier,
    instant: Boolean = false,
    seed: Long? = null,
) {
    // A fixed seed gives a repeatable Random, so the archetype seeds and tile layouts repeat
    // across runs; null uses the shared default generator. Keying remember on seed rebuilds
    // everything downstream when it changes.
    val random = remember(seed) {
        if (seed == null) Random.Default else Random(seed)
    }
    // Only the 30 generated seeds are kept here; buildSelection is called without artworks, and
    // the real artworks are joined to these seeds in the CoverPool below.
    val coverArchetypeSeeds = remember(random) {
        buildSelection(
            random = random,
        ).generatedSeeds
    }
    // rememberUpdatedState lets the looping effect read the latest artworks when it rebuilds
    // tiles, without restarting the effect when artworks change.
    val currentArtworks by rememberUpdatedState(
        CoverPool(
            artwork = artworks.take(30),
            generatedSeeds = coverArchetypeSeeds,
        ),
    )
    // Tiles are state so the loop can swap in a fresh random layout; the initial value is created
    // only once.
    var tiles by remember { mutableStateOf(createTiles(random, currentArtworks)) }
    // Holds elapsed milliseconds on the animation timeline, not a 0..1 fraction.
    val animatable = remember { Animatable(0f) }

    LaunchedEffect(animateIn, instant) {
        if (instant) {
            // Jumps straight to the stack start time without animating.
            animatable.snapTo(CounterMotion.midDelay(tiles.size).toFloat())
        } else if (animateIn) {
            animatable.animateCoverIn(tiles.size)
        } else {
            // Each pass plays the rest of the timeline linearly at real-time speed, so the value
            // tracks wall-clock milliseconds. It then rewinds to 0 and replaces the tiles, which
            // may change the count to anything from 7 to 9 and so shift every phase boundary.
            while (true) {
                val target = CounterMotion.totalDuration(tiles.size).toFloat()
                // Resuming from the current value lets a restarted effect continue mid-timeline;
                // when nothing remains, the animation is skipped.
                val remaining = (target - animatable.value).toInt()
                if (remaining > 0) {
                    animatable.animateTo(target, tween(remaining, easing = LinearEasing))
                }
                animatable.snapTo(0f)
                tiles = createTiles(random, currentArtworks)
            }
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .graphicsLayer {
                // Reading animatable.value inside graphicsLayer re-runs only this layer block on
                // each frame, not the composable.
                alpha = coverAlpha(animatable.value, tiles.size)

                // While fading, offscreen compositing applies alpha to the field as one image, so
                // overlapping tiles do not show through each other.
                compositingStrategy = if (alpha < 1f) {
                    CompositingStrategy.Offscreen
                } else {
                    CompositingStrategy.Auto
                }
            }
            .testTag("ui-shell:onboarding:cover-field"),
        contentAlignment = Alignment.Center,
    ) {
        // Half of the free width: the farthest a tile center can sit from the middle while staying
        // inside. For a 360 dp width, (360 − 48) / 2 = 156, so scatter fraction 0.5 lands at 78 dp
        // and entry edge 1.9 starts near 296 dp, outside the field.
        val distanceScale = ((maxWidth - TileSize) / 2f).value.coerceAtLeast(0f)
        val count = tiles.size

        // Each tile resolves its pool index to both a seed and an optional artwork; a null artwork
        // makes CoverTile paint the generated cover.
        tiles.forEachIndexed { index, tile ->
            val artSeed = currentArtworks.seedAt(tile.poolIndex)
            val artwork = currentArtworks.artworkAt(tile.poolIndex)
            // The frame lambda is evaluated inside the tile's graphicsLayer, so per-frame position
            // changes skip recomposition.
            CoverTile(seed = artSeed, artwork = artwork) {
                computeTileState(
                    placement = tile,
                    index = index,
                    count = count,
                    elapsed = animatable.value,
                    distanceScale = distanceScale,
                )
            }
        }
    }
}

/**
 * Draws one tile whose transform comes from frame. The graphicsLayer comes before dropShadow and
 * clip, so the shadow and rounded clip move, rotate and fade with the tile, and the shadow is
 * drawn before the clip so it is not cut off.
 */
@Composable
private fun CoverTile(seed: Int, artwork: ImageItem?, frame: () -> CoverTileFrame) {
    val borderColor = Palettes.BrandPalette.brandBlue.copy(alpha = 0.08f)
    val tileModifier = Modifier
        .size(TileSize)
        .graphicsLayer {
            val state = frame()
            translationX = state.xDp.dp.toPx()
            translationY = state.yDp.dp.toPx()
            rotationZ = state.rotationDegrees
            scaleX = state.scale
            scaleY = state.scale
            alpha = state.alpha
        }
        .dropShadow(
            shape = TileShape,
            shadow = Shadow(
                radius = 10.dp,
                color = Color(0x800A101C),
                offset = DpOffset(0.dp, 4.dp),
            ),
        )
        .clip(TileShape)
        .border(
            width = BorderWidths.width1,
            color = borderColor,
            shape = TileShape,
        )

    Box(
        modifier = tileModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (artwork == null) {
            // The generated cover is rebuilt only when the seed changes.
            val generated = remember(seed) { create(seed) }
            Canvas(modifier = Modifier.fillMaxSize()) {
                paint(this, generated)
            }
        } else {
            LibraryTrackArtwork(
                item = artwork,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                decodeSize = 192,
            )
        }
    }
}

/**
 * Plays the intro once, ending at the stack start. From any point before it, the rest of the
 * timeline is compressed into at most 600 ms: with 1500 ms left, all of it plays in 600 ms.
 * Between the stack start and the end delay nothing is animated. At or past the end delay it
 * rewinds to the stack start over 200 ms.
 */
private suspend fun Animatable<Float, AnimationVector1D>.animateCoverIn(count: Int) {
    val scatter = CounterMotion.midDelay(count).toFloat()
    val idle = CounterMotion.endDelay(count).toFloat()

    when {
        value <= scatter -> {
            val remaining = (scatter - value).toInt()
            if (remaining > 0) {
                animateTo(scatter, tween(remaining.coerceAtMost(600), easing = CounterMotion.overshootEasing))
            }
        }
        value < idle -> Unit
        else -> animateTo(scatter, tween(200, easing = LinearEasing))
    }
}

internal fun createTiles(random: Random, artworks: CoverPool): List<CoverTilePlacement> {
    // nextInt's upper bound is exclusive, so 7, 8 or 9 tiles.
    val tileCount = random.nextInt(7, 10)
    val step = 2f / tileCount
    // A shuffled permutation gives each tile its own horizontal slot. With 8 tiles, step is 0.25
    // and slot 0 centers at −1 + 0.25 × 0.5 = −0.875; the ±0.35 step jitter (±0.0875) stays inside
    // the half-step margin, so slots keep their order.
    val scatterFractions = (0 until tileCount).shuffled(random)
    // Each tile takes a different position of the shuffled seedIndices list.
    val poolIndices = artworks.seedIndices.shuffled(random).take(tileCount)

    return (0 until tileCount).map { index ->
        val xFraction = (
            -1f + step * (scatterFractions[index] + 0.5f) +
                random.nextFloatInRange(-step * 0.35f, step * 0.35f)
            ).coerceIn(-1f, 1f)
        // Tiles scattering left of center enter from the left, the others from the right, at 1.9
        // times the half-width so they start outside the field.
        val edge = if (xFraction < 0f) -1.9f else 1.9f
        CoverTilePlacement(
            poolIndex = poolIndices[index],
            entryXFraction = edge,
            entryYDp = random.nextFloatInRange(24f, 72f),
            entryRotationDegrees = random.nextFloatInRange(-40f, 40f),
            scatterXFraction = xFraction,
            scatterYDp = random.nextFloatInRange(-10f, 10f),
            scatterRotationDegrees = random.nextFloatInRange(-14f, 14f),
            stackXDp = random.nextFloatInRange(-22f, 22f),
            stackYDp = random.nextFloatInRange(-10f, 10f),
            stackRotationDegrees = random.nextFloatInRange(-6f, 6f),
        )
    }
}

/**
 * Returns a value from min up to, but not including, min plus the span, since nextFloat is in [0,
 * 1).
 */
private fun Random.nextFloatInRange(min: Float, max: Float): Float =
    min + nextFloat() * kotlin.math.abs(max - min)

internal fun buildSelection(random: Random, artworks: List<ImageItem> = emptyList()): CoverPool {
    // Caps each archetype slightly above an even share of the 30 seeds: with 4 archetypes, 30 / 4
    // + 1 = 8, and 4 × 8 = 32 leaves room for all 30.
    val perArchetypeLimit = 30 / CoverArchetype.entries.size + 1
    val archetypeCounts = mutableMapOf<CoverArchetype, Int>()
    val usableArtworks = artworks.take(30)
    // archetypeCounts is shared across all 30 picks, so later picks see earlier choices.
    val generatedSeeds = (0 until 30).map {
        random.pickArchetypeSeed(
            archetypeCounts = archetypeCounts,
            maxPerArchetype = perArchetypeLimit,
        )
    }
    return CoverPool(artwork = usableArtworks, generatedSeeds = generatedSeeds)
}

// Tries a few seeds to keep archetypes evenly spread, then accepts whatever comes next.
private fun Random.pickArchetypeSeed(
    archetypeCounts: MutableMap<CoverArchetype, Int>,
    maxPerArchetype: Int,
): Int {
    // Up to 12 random seeds are tried; the first whose archetype is under the cap is counted and
    // returned.
    repeat(12) {
        val candidate = nextInt()
        val archetype = create(candidate).archetype
        val count = archetypeCounts[archetype] ?: 0
        if (count < maxPerArchetype) {
            archetypeCounts[archetype] = count + 1
            return candidate
        }
    }

    // After 12 misses, the next seed is accepted even if its archetype is already at the cap, and
    // it is still counted.
    val fallback = nextInt()
    val archetype = create(fallback).archetype
    archetypeCounts[archetype] = (archetypeCounts[archetype] ?: 0) + 1
    return fallback
}

// Phases: hidden at the edge, flying in, scattered, gathering into the stack, stacked.
internal fun computeTileState(
    placement: CoverTilePlacement,
    index: Int,
    count: Int,
    elapsed: Float,
    distanceScale: Float,
): CoverTileFrame {
    // Tiles start entering 90 ms apart by index and each flight lasts 460 ms: index 3 flies from
    // 270 to 730 ms, and at 500 ms its progress is 0.5.
    val enterStart = CoverTileStaggerMillis * index
    val enterEnd = enterStart + CoverTileEnterMillis
    // These boundaries depend on the tile count, so they move whenever a loop pass changes the
    // count.
    val scatterStart = CounterMotion.staggerDelay(count)
    val stackStart = CounterMotion.midDelay(count)
    CounterMotion.endDelay(count)
    val edgeX = placement.entryXFraction * distanceScale
    val scatterX = placement.scatterXFraction * distanceScale

    // Branches are tested in order, so a tile still flying in keeps its entry motion even after
    // scatterStart has passed, and then joins the gathering phase.
    return when {
        elapsed < enterStart -> CoverTileFrame(
            xDp = edgeX,
            yDp = placement.entryYDp,
            rotationDegrees = placement.entryRotationDegrees,
            scale = 0.88f,
            alpha = 0f,
        )
        elapsed < enterEnd -> {
            // Alpha reaches 1 after 40% of the flight (184 ms) while position and scale keep
            // easing.
            val progress = (elapsed - enterStart) / CoverTileEnterMillis
            val eased = CounterMotion.emphasizedEasing.transform(progress)
            CoverTileFrame(
                xDp = edgeX.lerp(scatterX, eased),
                yDp = placement.entryYDp.lerp(placement.scatterYDp, eased),
                rotationDegrees = placement.entryRotationDegrees
                    .lerp(placement.scatterRotationDegrees, eased),
                scale = 0.88f.lerp(1f, eased),
                alpha = (progress * 2.5f).coerceIn(0f, 1f),
            )
        }
        elapsed < scatterStart -> CoverTileFrame(
            xDp = scatterX,
            yDp = placement.scatterYDp,
            rotationDegrees = placement.scatterRotationDegrees,
            scale = 1f,
            alpha = 1f,
        )
        elapsed < stackStart -> {
            val stackElapsed = elapsed - scatterStart
            // The gather fraction is measured from scatterStart over 560 ms, and neither it nor
            // lerp is clamped, so easing output outside 0..1 carries the tile past its stack pose.
            val eased = CounterMotion.overshootEasing.transform(stackElapsed / CoverTileStackMillis)
            CoverTileFrame(
                xDp = scatterX.lerp(placement.stackXDp, eased),
                yDp = placement.scatterYDp.lerp(placement.stackYDp, eased),
                rotationDegrees = placement.scatterRotationDegrees
                    .lerp(placement.stackRotationDegrees, eased),
                scale = 1f,
                alpha = 1f,
            )
        }
        else -> stackedFrame(placement)
    }
}

/** Opacity of the whole field: fully visible until the end delay, then fading out. */
internal fun coverAlpha(elapsed: Float, count: Int): Float {
    // At 160 ms past the end delay, progress is 160 / 320 = 0.5 and alpha is 1 minus the standard
    // easing at 0.5; from 320 ms on it stays at 0.
    val fadeStart = CounterMotion.endDelay(count)
    if (elapsed < fadeStart) {
        return 1f
    }
    val progress = ((elapsed - fadeStart) / 320).coerceIn(0f, 1f)
    return 1f - CounterMotion.standardEasing.transform(progress)
}

private fun stackedFrame(placement: CoverTilePlacement): CoverTileFrame = CoverTileFrame(
    xDp = placement.stackXDp,
    yDp = placement.stackYDp,
    rotationDegrees = placement.stackRotationDegrees,
    scale = 1f,
    alpha = 1f,
)

/**
 * Unclamped linear interpolation: fraction 0 gives this, 1 gives end, and values beyond extend the
 * line.
 */
private fun Float.lerp(end: Float, fraction: Float): Float = this + (end - this) * fraction

/**
 * Timing constants in timeline milliseconds: with 9 tiles, the last one (index 8) starts at 720 ms
 * and lands at 1180 ms.
 */
private const val CoverTileStaggerMillis = 90
private const val CoverTileEnterMillis = 460
private const val CoverTileStackMillis = 560
