/*
 * Builds a cover's art deterministically from an integer seed and paints it into a Compose
 * DrawScope. create draws a palette index, an archetype, a gradient-end blend, a rotation and
 * three variant fractions in [0, 1) from one seeded Random, and the order of those draws fixes the
 * result for every seed. paint fills a diagonal gradient, then clips to the canvas and dispatches
 * on the archetype to one private drawer. Each drawer scales its shapes by the canvas size and the
 * variant fractions. drawBars and drawGrid reseed their own Random from a variant, so repainting
 * the same cover gives the same shapes.
 */
@file:JvmName("CoverPainter")

package com.velnoro.p3.ui.shell.onboarding.counter

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.velnoro.p3.ui.designsystem.tokens.Palettes.ErrorScale
import com.velnoro.p3.ui.designsystem.tokens.Palettes.PrimaryScale
import com.velnoro.p3.ui.designsystem.tokens.Palettes.SuccessScale
import com.velnoro.p3.ui.designsystem.tokens.Palettes.WarningScale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/*
 * Painter for the onboarding counter's generated cover art.
 *
 * [create] derives a cover's art deterministically from a seed, and [paint]
 * draws it.
 */

// Palettes as (background, ink, accent).
private val coverPalettes: List<Triple<Color, Color, Color>> = listOf(
    Triple(PrimaryScale.tone9, PrimaryScale.tone2, PrimaryScale.tone4),
    Triple(PrimaryScale.tone8, PrimaryScale.tone1, PrimaryScale.tone3),
    Triple(PrimaryScale.tone7, PrimaryScale.tone2, PrimaryScale.tone2),
    Triple(PrimaryScale.tone10, PrimaryScale.tone3, PrimaryScale.tone5),
    Triple(PrimaryScale.tone9, PrimaryScale.tone4, PrimaryScale.tone3),
    Triple(SuccessScale.tone7, SuccessScale.tone2, SuccessScale.tone3),
    Triple(SuccessScale.tone6, PrimaryScale.tone2, SuccessScale.tone2),
    Triple(WarningScale.tone7, WarningScale.tone2, WarningScale.tone3),
    Triple(WarningScale.tone6, PrimaryScale.tone3, WarningScale.tone2),
    Triple(ErrorScale.tone7, WarningScale.tone2, ErrorScale.tone3),
    Triple(PrimaryScale.tone11, PrimaryScale.tone2, SuccessScale.tone2),
    Triple(PrimaryScale.tone9, WarningScale.tone2, PrimaryScale.tone3),
)

/** Derive a cover from [seed]. The same seed always yields the same art. */
internal fun create(seed: Int): GeneratedCover {
    // Reordering or adding draws on this generator shifts every later value and changes the art
    // that existing seeds produce.
    val random = Random(seed)
    // nextInt(size) returns 0 to 11, so the index always lies inside the list. This is the first
    // draw.
    val palette = coverPalettes[random.nextInt(coverPalettes.size)]
    // Named arguments are evaluated in the order written, so the archetype is the second draw. The
    // gradient end blends at most 35% toward tone12; for example, a draw of 0.4 gives a fraction
    // of 0.14.
    return GeneratedCover(
        archetype = CoverArchetype.entries[random.nextInt(CoverArchetype.entries.size)],
        background = palette.first,
        backgroundEnd = lerpColor(
            palette.first,
            PrimaryScale.tone12,
            random.nextFloat() * 0.35f,
        ),
        ink = palette.second,
        accent = palette.third,
        rotationDegrees = random.nextFloat() * 360f,
        variantA = random.nextFloat(),
        variantB = random.nextFloat(),
        variantC = random.nextFloat(),
    )
}

/**
 * Paint [cover] into [scope]: a gradient background, then the archetype's
 * shapes inside a rectangular clip, since those shapes (expanding rings,
 * radiating triangles, rotated bursts) extend past the canvas bounds.
 */
internal fun paint(scope: DrawScope, cover: GeneratedCover) {
    // The gradient runs from the top-left corner to the bottom-right corner, and this fill is
    // drawn before the clip is set.
    scope.drawRect(
        brush = Brush.linearGradient(
            colors = listOf(cover.background, cover.backgroundEnd),
            start = Offset.Zero,
            end = Offset(scope.size.width, scope.size.height),
        ),
    )
    // The size is saved and restored together with the canvas so the caller's draw context is left
    // as it was found.
    with(scope.drawContext) {
        val savedSize = size
        canvas.save()
        try {
            // The clip is needed because drawArcs can put its centre up to 1.15 × height, and
            // drawBurst reaches out to maxDimension from the middle.
            transform.clipRect(0f, 0f, scope.size.width, scope.size.height)
            when (cover.archetype) {
                CoverArchetype.Arcs -> drawArcs(scope, cover)
                CoverArchetype.Bars -> drawBars(scope, cover)
                CoverArchetype.Split -> drawSplit(scope, cover)
                CoverArchetype.Burst -> drawBurst(scope, cover)
                CoverArchetype.Grid -> drawGrid(scope, cover)
            }
        } finally {
            // Because this runs in finally, the canvas is restored even if a drawer throws, which
            // keeps save and restore paired.
            canvas.restore()
            size = savedSize
        }
    }
}

private fun drawArcs(scope: DrawScope, cover: GeneratedCover) {
    // The centre's x falls between 10% and 90% of the width and its y between 65% and 115% of the
    // height, so the rings often rise from below the bottom edge as arcs.
    val center = Offset(
        scope.size.width * (0.10f + cover.variantA * 0.80f),
        scope.size.height * (0.65f + cover.variantB * 0.50f),
    )
    // variantC × 3 truncates to 0, 1 or 2, which gives 3 to 5 rings.
    val count = 3 + (cover.variantC * 3f).toInt()
    // With a minimum dimension of 100 px and variantA = 0.5, the step is 20 px, so the radii are
    // 20, 40, 60 and so on.
    val radiusStep = scope.size.minDimension * (0.16f + cover.variantA * 0.08f)
    val stroke = scope.size.minDimension * 0.055f
    // Colours alternate starting with ink. Alpha falls by 0.10 per ring, reaching 0.45 at the
    // fifth ring, so it stays positive.
    repeat(count) { index ->
        scope.drawCircle(
            color = if (index % 2 == 0) cover.ink else cover.accent,
            radius = radiusStep * (index + 1),
            center = center,
            alpha = 0.85f - index * 0.10f,
            style = Stroke(width = stroke),
        )
    }
    // The solid dot is drawn last so it sits on top of the rings at their shared centre.
    scope.drawCircle(
        color = cover.ink,
        radius = scope.size.minDimension * 0.06f,
        center = center,
    )
}

private fun drawBars(scope: DrawScope, cover: GeneratedCover) {
    // variantA × 4 truncates to 0–3, which gives 4 to 7 bars.
    val count = 4 + (cover.variantA * 4f).toInt()
    // For example, a width of 400 with 5 bars gives an 80 px slot per bar.
    val slot = scope.size.width / count
    // Each bar takes three draws in order: height, width, alpha. Nearby variantB values that
    // truncate to the same integer produce identical bars.
    val random = Random((cover.variantB * 10000f).toInt())
    repeat(count) { index ->
        val heightFactor = 0.25f + random.nextFloat() * 0.70f
        // Within an 80 px slot, a 40 px bar is offset by (80 − 40) / 2 = 20 px, which centres it
        // in the slot.
        val barWidth = slot * (0.35f + random.nextFloat() * 0.35f)
        // Bars are aligned to the bottom edge, with a height factor from 0.25 to 0.95. Every third
        // bar, starting at index 0, uses the accent colour.
        scope.drawRect(
            color = if (index % 3 == 0) cover.accent else cover.ink,
            topLeft = Offset(
                x = index * slot + (slot - barWidth) / 2f,
                y = scope.size.height - scope.size.height * heightFactor,
            ),
            size = Size(barWidth, scope.size.height * heightFactor),
            alpha = 0.55f + random.nextFloat() * 0.45f,
        )
    }
}

private fun drawSplit(scope: DrawScope, cover: GeneratedCover) {
    val shape = Path().apply {
        // The left end of the dividing edge falls between 20% and 80% of the height.
        moveTo(0f, scope.size.height * (0.20f + cover.variantA * 0.60f))
        // The right end falls between 10% and 60% of the height. The next two points close the
        // polygon along the bottom edge.
        lineTo(scope.size.width, scope.size.height * (0.10f + cover.variantB * 0.50f))
        lineTo(scope.size.width, scope.size.height)
        lineTo(0f, scope.size.height)
        close()
    }
    scope.drawPath(path = shape, color = cover.accent, alpha = 0.90f)
    val radius = scope.size.minDimension * (0.12f + cover.variantC * 0.10f)
    // The centre sits in the upper 18–38% of the height. It reuses variantA and variantB, so the
    // disc moves together with the slant of the edge.
    val center = Offset(
        scope.size.width * (0.25f + cover.variantB * 0.50f),
        scope.size.height * (0.18f + cover.variantA * 0.20f),
    )
    scope.drawCircle(color = cover.ink, radius = radius, center = center)
}

private fun drawBurst(scope: DrawScope, cover: GeneratedCover) {
    val center = Offset(scope.size.width / 2f, scope.size.height / 2f)
    // This gives 6 to 11 angular slots. Only even indices are drawn, so a count of 7 draws four
    // wedges, at indices 0, 2, 4 and 6.
    val count = 6 + (cover.variantA * 6f).toInt()
    // A radius of maxDimension from the centre puts the wedge vertices beyond the canvas edges.
    val radius = scope.size.maxDimension
    with(scope.drawContext) {
        val savedSize = size
        canvas.save()
        try {
            // The rotation is applied inside save, so it affects only the wedges and not the
            // central disc.
            transform.rotate(cover.rotationDegrees, pivot = center)
            repeat(count) { index ->
                if (index % 2 == 0) {
                    val from = 2.0 * PI / count * index
                    // Each wedge spans 50–100% of one slot. For example, 8 slots of 45° with
                    // variantB = 0.5 give a span of 33.75°.
                    val across = from + 2.0 * PI / count * (0.5 + cover.variantB * 0.5)
                    scope.drawPath(
                        path = Path().apply {
                            moveTo(center.x, center.y)
                            lineTo(
                                center.x + (cos(from) * radius).toFloat(),
                                center.y + (sin(from) * radius).toFloat(),
                            )
                            lineTo(
                                center.x + (cos(across) * radius).toFloat(),
                                center.y + (sin(across) * radius).toFloat(),
                            )
                            close()
                        },
                        color = cover.ink,
                        alpha = 0.75f,
                    )
                }
            }
        } finally {
            // Restoring here removes the rotation before the disc is drawn.
            canvas.restore()
            size = savedSize
        }
    }
    // The accent disc, at 14–22% of the minimum dimension, covers the point where all the wedges
    // meet.
    scope.drawCircle(
        color = cover.accent,
        radius = scope.size.minDimension * (0.14f + cover.variantC * 0.08f),
        center = center,
    )
}

private fun drawGrid(scope: DrawScope, cover: GeneratedCover) {
    // variantA × 2 truncates to 0 or 1, which gives a 3×3 or 4×4 grid.
    val count = 3 + (cover.variantA * 2f).toInt()
    // The cell size comes from the width alone, so the rows span a height equal to the width, and
    // the paint clip cuts off any rows that fall past a shorter canvas.
    val cell = scope.size.width / count
    // An accent cell takes one draw and any other cell takes two, because the alpha draw happens
    // only for non-accent cells.
    val random = Random((cover.variantC * 10000f).toInt())
    repeat(count) { row ->
        repeat(count) { column ->
            val isAccent = random.nextFloat() > 0.78f
            // About 22% of cells are accents. With a 100 px cell, an accent radius is 34.2 px
            // against 18 px for a normal dot, so it still fits inside its cell.
            scope.drawCircle(
                color = if (isAccent) cover.accent else cover.ink,
                radius = if (isAccent) cell * 0.18f * 1.9f else cell * 0.18f,
                center = Offset(
                    x = cell * (column + 0.5f),
                    y = cell * (row + 0.5f),
                ),
                alpha = if (isAccent) 0.95f else 0.40f + random.nextFloat() * 0.40f,
            )
        }
    }
}

/**
 * Each channel is interpolated linearly and the start colour's alpha is kept. For example, a red
 * of 0.2 blended toward 1.0 at 0.25 gives 0.4.
 */
private fun lerpColor(start: Color, end: Color, fraction: Float): Color = Color(
    red = start.red + (end.red - start.red) * fraction,
    green = start.green + (end.green - start.green) * fraction,
    blue = start.blue + (end.blue - start.blue) * fraction,
    alpha = start.alpha,
)
