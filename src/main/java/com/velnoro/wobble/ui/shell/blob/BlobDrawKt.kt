/*
 * Paints one animation frame of the blob character into a Compose DrawScope. drawBlob is the entry
 * point: it resolves a palette, gets the pivot, radius and body transform from computeLayout
 * (sized by computeRadius), then paints from back to front: ground shadow, droplets, body fill,
 * clipped gloss and rim light, eyes, and trail dots while falling. Every place that clips, scales,
 * rotates or translates the canvas undoes it in a finally block, so each layer starts from the
 * canvas as it was. Points tied to the body are mapped through the BlobTransform instead of
 * transforming the canvas.
 */
package com.velnoro.wobble.ui.shell.blob

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import kotlin.math.min
import kotlin.math.sin

/**
 * Picks the detail level from the on-screen size. Below 44.dp gives Micro, from 44.dp up to 104.dp
 * gives Compact, and from 104.dp up gives Full, so 60.dp yields Compact.
 */
internal fun detailForSize(size: Dp): BlobDetail {
    return if (size < 44.dp) {
        BlobDetail.Micro
    } else {
        if (size < 104.dp) BlobDetail.Compact else BlobDetail.Full
    }
}

private fun withAlpha(color: Color, alpha: Float): Color {
    // Scales the colour's existing alpha and does not replace it. The factor is clamped first, so
    // alpha 0.8 with factor 0.5 gives 0.4, and a factor of 1.5 leaves 0.8 unchanged.
    return color.copy(alpha = (color.alpha * alpha.coerceIn(0f, 1f)))
}

/**
 * Draws the blob: the shadow core, the droplets, the body with its gloss and rim light,
 * the eyes and, while falling, the trail points.
 */
internal fun drawBlob(
    scope: DrawScope,
    frame: BlobFrame,
    detail: BlobDetail,
    trail: BlobTrail,
    falling: Boolean,
    materialColor: Color
) {
    // A nearly invisible frame draws nothing at all, which skips the layout and contact work.
    if (frame.presence <= 0.001f) {
        return
    }
    val pose = frame.pose
    val presence = frame.presence.coerceIn(0f, 1f)
    val paint = resolvePalette(materialColor)
    val blob = computeLayout(scope.size, detail, pose, frame.entryScale)
    val center = blob.center
    val radius = blob.height
    val side = blob.height
    // The ground contact supplies the gap and press values that drawCore uses to size and fade the
    // shadow.
    val contact = blob.solveGroundContact(pose, frame.seconds, trail.offsets)

    // The shadow is drawn first so that the body and the droplets paint over it. It follows the
    // pose's horizontal shift but stays on the ground line.
    if (detail.showsCore) {
        drawCore(scope, center.x + (pose.translateX * radius), blob.groundLine, radius, side, contact, presence, paint.shadow)
    }
    if (detail.showsDroplets && frame.showDroplets) {
        drawOrbs(scope, frame, center, radius, side, presence, paint)
    }

    // Body outline; it also clips the gloss and rim light below.
    val clipPath = toSmoothPath(trail.offsets, trail.path)
    val blobW = blob.halfWidth
    val blobD = blob.halfHeight
    val localTransform = blob.paint

    // Body fill.
    scope.drawPath(
        clipPath,
        brush = bodyBrush(localTransform, center, blobW, blobD, presence, paint)
    )

    // Gloss and rim light, clipped to the body outline.
    if (detail.showsGloss) {
        val savedClipOp = ClipOp.Intersect
        val savedContext = scope.drawContext
        val prevSize = savedContext.size
        // Saving the canvas before clipping lets the restore in finally remove the clip again,
        // even if a layer throws. Without it, the eyes and dots would also be clipped to the body.
        savedContext.canvas.save()
        try {
            savedContext.transform.clipPath(clipPath, savedClipOp)
            drawGlowLayer(scope, localTransform, center, blobW, blobD, presence)
            drawHaloLayer(scope, localTransform, center, blobW, blobD, presence, paint)
        } finally {
            savedContext.canvas.restore()
            savedContext.size = prevSize
        }
    }

    // The eyes are drawn after the clip has been restored, so they are never cut by the body
    // outline.
    drawPills(scope, frame, localTransform, center, radius, side, detail, presence, paint.eye)
    if (falling) {
        drawDots(scope, trail.offsets, blob.seed)
    }
}

/**
 * Lays out the blob in [size]: the pivot, the ground line, the radius and the body transform.
 */
internal fun computeLayout(
    size: Size,
    detail: BlobDetail,
    pose: BlobPose,
    scale: Float
): BlobShape {
    // The ground line sits at 92% of the height, which leaves a band below it for the shadow. For
    // a height of 300 this is 276.
    val base = size.height * 0.92f
    val radius = computeRadius(size, base, detail) * scale
    val height = radius * 0.88f
    val pivotX = size.width / 2f
    // At rest the pivot sits above the ground line by maxPeak times half the radius.
    val restBottomY = base - maxPeak * (radius / 2f)
    val pivot = Offset(pivotX, restBottomY)

    // The anchor moves from the pivot down to the ground line as the pose grounds.
    val groundedness = pose.groundedness.coerceIn(0f, 1f)
    // With groundedness 0 the scale anchor is the pivot itself. With 1 it drops to the ground
    // line, so the squash then keeps the bottom on the floor. The value is clamped, so larger
    // inputs act as 1.
    val depthY = lerp(pivot.y, base, groundedness)
    val depth0 = Offset(pivot.x, depthY)

    // Assemble pivot: the pivot shifted by (pivotY - 0.5) * radius.
    val assemblePivotY = pivot.y + ((pose.pivotY - 0.5f) * radius)
    val assemblePivot = Offset(pivot.x, assemblePivotY)
    // The body squashes and stretches about its ground anchor, then moves by the pose's offset.
    val translate = Offset(pose.translateX * height, pose.translateY * radius)
    val transform = BlobTransform(
        pivot = assemblePivot,
        scalePivot = depth0,
        translate = translate,
        scaleX = pose.scaleX,
        scaleY = pose.scaleY,
        rotationDegrees = pose.rotationDegrees,
        shearX = pose.shearX
    )
    return BlobShape(pivot, base, height, radius, depth0, transform)
}

/** Radius that fits the draw area, limited by the ground line and by the width. */
internal fun computeRadius(size: Size, base: Float, detail: BlobDetail): Float {
    // The radius is the smallest of three bounds: the shorter side times the detail's fill
    // fraction, the ground line divided by restGroundLevel, and the width divided by 1.672. For a
    // width of 200, the last bound caps the radius at about 119.6.
    val maxRadius = base / restGroundLevel
    val maxRadiusFit = size.width / 1.6719999f
    return min(
        min(size.width.coerceAtMost(size.height) * detail.fillFraction, maxRadius),
        maxRadiusFit
    )
}

private fun resolvePalette(override: Color): BlobPaint {
    // Without an override colour, the whole body comes from the secondary tones.
    if (override == Color.Unspecified) {
        return BlobPaint(
            body0 = DesignColors.LightTheme.LightSecondary.instance.tone1,
            body1 = DesignColors.LightTheme.LightSecondary.instance.tone2,
            body2 = DesignColors.LightTheme.LightSecondary.instance.tone4,
            body3 = DesignColors.LightTheme.LightSecondary.instance.tone6,
            rim = DesignColors.LightTheme.LightSecondary.instance.tone1,
            shadow = DesignColors.ContrastTheme.ContrastSecondary.tone1,

            eye = DesignColors.DarkTheme.DarkPrimary.instance.tone3
        )
    }
    // With an override, the given colour becomes the body2 stop at 0.72 of the gradient, framed by
    // fixed primary tones. The shadow here uses the same tone as body3.
    return BlobPaint(
        body0 = DesignColors.LightTheme.LightPrimary.instance.tone8,
        body1 = DesignColors.ContrastTheme.ContrastPrimary.instance.tone7,
        body2 = override,
        body3 = DesignColors.ContrastTheme.ContrastPrimary.instance.tone1,
        rim = DesignColors.LightTheme.LightPrimary.instance.tone8,
        shadow = DesignColors.ContrastTheme.ContrastPrimary.instance.tone1,
        eye = DesignColors.DarkTheme.DarkPrimary.instance.tone1
    )
}

/** Radial body gradient, centred up and left of the body centre. */
private fun bodyBrush(
    localTransform: BlobTransform,
    center: Offset,
    blobW: Float,
    blobD: Float,
    presence: Float,
    paint: BlobPaint
): Brush {
    // The gradient centre is mapped through the body transform, so the lit spot follows the
    // squash, shear and rotation.
    val gradientCenter = localTransform.transformPoint(
        Offset(center.x - (blobW * 0.45f), center.y - (blobD * 0.6f))
    )
    return Brush.radialGradient(
        colorStops = *arrayOf(
            0f to withAlpha(paint.body0, presence),
            0.35f to withAlpha(paint.body1, presence),
            0.72f to withAlpha(paint.body2, presence),
            1f to withAlpha(paint.body3, presence)
        ),
        center = gradientCenter,
        radius = (blobW.coerceAtLeast(blobD) * 2.1f)
    )
}

/** Soft glow and a smaller highlight on the upper left of the body. */
private fun drawGlowLayer(
    scope: DrawScope,
    localTransform: BlobTransform,
    center: Offset,
    blobW: Float,
    blobD: Float,
    presence: Float
) {
    val glowInk = DesignColors.DarkTheme.DarkPrimary.instance.tone2

    val glowCenter = localTransform.transformPoint(
        Offset(center.x - (blobW * 0.38f), center.y - (blobD * 0.52f))
    )
    // The gradient radius equals the circle radius, so each glow fades to fully transparent
    // exactly at its edge. With blobW 50, the glow is 57.5 and the highlight 21.
    val glowRadius = blobW * 1.15f
    scope.drawCircle(
        brush = Brush.radialGradient(
            colorStops = *arrayOf(
                0f to withAlpha(glowInk, 0.18f * presence),
                1f to Color.Transparent
            ),
            center = glowCenter,
            radius = glowRadius
        ),
        radius = glowRadius,
        center = glowCenter
    )
    val highlightCenter = localTransform.transformPoint(
        Offset(center.x - (blobW * 0.46f), center.y - (blobD * 0.66f))
    )
    val highlightRadius = blobW * 0.42f
    // The highlight is drawn after the glow, so its stronger alpha of 0.62 sits on top of the 0.18
    // glow.
    scope.drawCircle(
        brush = Brush.radialGradient(
            colorStops = *arrayOf(
                0f to withAlpha(glowInk, 0.62f * presence),
                1f to Color.Transparent
            ),
            center = highlightCenter,
            radius = highlightRadius
        ),
        radius = highlightRadius,
        center = highlightCenter
    )
}

/** Rim light towards the lower right of the body. */
private fun drawHaloLayer(
    scope: DrawScope,
    localTransform: BlobTransform,
    center: Offset,
    blobW: Float,
    blobD: Float,
    presence: Float,
    paint: BlobPaint
) {
    val haloCenter = localTransform.transformPoint(
        Offset(center.x + (blobW * 0.62f), center.y + (blobD * 0.6f))
    )
    val haloRadius = blobW * 1.3f
    // The ring stays transparent up to 55% of its radius and then ramps to the rim alpha at the
    // edge. With blobW 50 the radius is 65, so the ramp starts at 35.75. Only the part inside the
    // body clip shows.
    scope.drawCircle(
        brush = Brush.radialGradient(
            colorStops = *arrayOf(
                0.55f to Color.Transparent,
                1f to withAlpha(paint.rim, 0.42f * presence)
            ),
            center = haloCenter,
            radius = haloRadius
        ),
        radius = haloRadius,
        center = haloCenter
    )
}

/** The oval shadow under the blob; it spreads and fades as the gap to the ground grows.
 *  Not clipped by the body clip. */
private fun drawCore(
    scope: DrawScope,
    x: Float,
    y: Float,
    height: Float,
    depth: Float,
    contact: BlobGroundContact,
    presence: Float,
    shadow: Color
) {
    val coreRange = 0.48f
    // This value is 0 when the gap is 0 and reaches 1 once the gap is 0.48 or more. As it grows,
    // the shadow widens by up to 45%, flattens to 80% and fades.
    val closeness = (contact.gap / coreRange).coerceIn(0f, 1f)
    val oscillationLinger = 0.3f
    val coreW = height * 0.6f * (
        lerp(1f, 1.45f, closeness) + (oscillationLinger * contact.press)
    )
    val coreH = depth * 0.1f * lerp(1f, 0.8f, closeness)

    // At a gap of 0 with no press, the alpha is 0.5 times presence. At a gap of 0.24, it falls to
    // 0.3, and the width factor becomes 1.225.
    val coreAlpha = (0.1f + (0.4f * (1f - closeness)) + (0.12f * contact.press)) * presence
    scope.drawContext.transform.translate(x, y)
    try {
        val oscillationAxis = Offset.Zero
        val coreScope = scope
        val applyTransform = coreScope.drawContext
        val prevSize = applyTransform.size
        applyTransform.canvas.save()
        try {
            // After the translate, scaling about the origin turns the unit circle into an ellipse
            // with half-axes coreW and coreH, centred at (x, y).
            applyTransform.transform.scale(coreW, coreH, oscillationAxis)
            coreScope.drawCircle(
                brush = Brush.radialGradient(
                    colorStops = *arrayOf(
                        0f to withAlpha(shadow, coreAlpha),
                        1f to Color.Transparent
                    ),
                    center = Offset.Zero,
                    radius = 1f
                ),
                radius = 1f,
                center = Offset.Zero
            )
        } finally {
            applyTransform.canvas.restore()
            applyTransform.size = prevSize
        }
    } finally {
        // The translate was made outside the save and restore, so it has to be undone by hand,
        // after the inner restore.
        scope.drawContext.transform.translate(-x, -y)
    }
}

/** Two droplets either side of the body, bobbing and squashing with the beat. */
private fun drawOrbs(
    scope: DrawScope,
    frame: BlobFrame,
    center: Offset,
    radius: Float,
    side: Float,
    presence: Float,
    paint: BlobPaint
) {
    val orbR = radius * 0.125f
    val spread = radius * 0.75f
    val dropletPose = frame.dropletPose
    var index = 0
    while (index < 2) {
        val side2 = if (index == 0) -1f else 1f
        // One full bob takes two beats. Index 1 adds half a cycle, so the two droplets move in
        // opposite phase.
        val oscillationAxis = sin(
            ((frame.beat * 0.5f) + (index * 0.5f)) * (Math.PI.toFloat() * 2f)
        )
        val centerX = center.x + (side2 * spread) + (dropletPose.translateX * radius * 0.7f)
        val centerY = (
            (center.y + (side * 0.06f) + (oscillationAxis * side * 0.08f)) +
                (dropletPose.translateY * side * 0.55f)
            )
        val offset = Offset(centerX, centerY)
        // The vertical squash ranges from 0.86 to 1.14 of orbR as the sine swings. The horizontal
        // radius is scaled by invSqrt of the same factor.
        val rySquish = 1f - (0.14f * oscillationAxis)
        val rx = orbR * invSqrt(rySquish)
        val ry = orbR * rySquish
        scope.drawContext.transform.translate(offset.x, offset.y)
        try {
            val orbScope = scope
            val applyTransform = orbScope.drawContext
            val prevSize = applyTransform.size
            applyTransform.canvas.save()
            try {
                // All the coordinates below are in unit space. The radius of 1 becomes rx by ry,
                // and the gradient offsets are fractions of the droplet size.
                applyTransform.transform.scale(rx, ry, Offset.Zero)
                orbScope.drawCircle(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0f to withAlpha(paint.body0, presence),
                            0.45f to withAlpha(paint.body1, presence),
                            1f to withAlpha(paint.body2, presence)
                        ),
                        center = Offset(-0.35f, -0.42f),
                        radius = 1.6f
                    ),
                    radius = 1f,
                    center = Offset.Zero
                )
                orbScope.drawCircle(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0f to withAlpha(
                                DesignColors.DarkTheme.DarkPrimary.instance.tone2,
                                0.5f * presence
                            ),
                            1f to Color.Transparent
                        ),
                        center = Offset(-0.38f, -0.45f),
                        radius = 0.5f
                    ),
                    radius = 0.5f,
                    center = Offset(-0.38f, -0.45f)
                )
            } finally {
                applyTransform.canvas.restore()
                applyTransform.size = prevSize
            }
        } finally {
            scope.drawContext.transform.translate(-offset.x, -offset.y)
        }
        index++
    }
}

/** Two eye pills, each rotated about its own centre by the pose's rotation; blinking and
 *  squinting shorten them. */
private fun drawPills(
    scope: DrawScope,
    frame: BlobFrame,
    localTransform: BlobTransform,
    center: Offset,
    height: Float,
    side: Float,
    detail: BlobDetail,
    presence: Float,
    eye: Color
) {
    val pose = frame.pose
    val pillW = height * 0.042f * detail.eyeScale
    val pillFullH = height * 0.125f * detail.eyeScale
    val eyeDrop = height * 0.055f * detail.eyeScale
    // Blinking and squinting both shrink the pill, and the result is clamped to the range 0 to 1.
    // For example, blink 0 with squint 1 gives 0.45.
    val dropFactor = (1f - frame.blink) * (1f - 0.55f * pose.eyeSquint)
    val clampedDrop = dropFactor.coerceIn(0f, 1f)
    // A fully closed eye is a nearly round dot 0.9 times the pill width. With a height of 100 and
    // eyeScale 1, the pill is 4.2 wide, 12.5 tall when fully open, 3.78 tall when closed, and
    // about 7.7 tall at a factor of 0.45.
    val pillH = lerp(pillW * 0.9f, pillFullH, clampedDrop)
    // The eye pair is centred 0.185 of the height left of the body centre. With a height of 100
    // and eyeScale 1, the eyes sit at -24 and -13 from the centre.
    val eyePivot = Offset(
        center.x - (height * 0.185f) + (pose.eyeOffsetX * height),
        center.y - (side * 0.03f) + (pose.eyeOffsetY * side)
    )
    var index = 0
    while (index < 2) {
        val side2 = if (index == 0) -1f else 1f
        val eyeCenter = Offset(
            eyePivot.x + (side2 * eyeDrop),
            eyePivot.y
        )
        val xf = localTransform.transformPoint(Offset(eyeCenter.x, eyeCenter.y), 0.45f, 0.85f)

        val fillContext = scope.drawContext
        val prevSize = fillContext.size
        fillContext.canvas.save()
        try {
            // The rotation is about the mapped eye centre, so each pill turns in place. The
            // restore in finally keeps the second eye from inheriting the first eye's rotation.
            fillContext.transform.rotate(pose.rotationDegrees, xf)
            val fillColor = withAlpha(eye, presence)
            val topLeft = Offset(xf.x - (pillW / 2f), xf.y - (pillH / 2f))
            val size2 = Size(pillW, pillH)
            // A corner radius of half the width makes both ends semicircular.
            val pillRadius = CornerRadius(pillW / 2f, pillW / 2f)
            scope.drawRoundRect(
                color = fillColor,
                topLeft = topLeft,
                size = size2,
                cornerRadius = pillRadius
            )
        } finally {
            fillContext.canvas.restore()
            fillContext.size = prevSize
        }
        index++
    }
}

/** Marks each trail point with a dot and rings [center]. */
private fun drawDots(
    scope: DrawScope,
    offsets: Array<Offset>,
    center: Offset
) {
    val dotInk = DesignColors.DarkTheme.DarkTertiary.instance.tone2
    val lineInk = DesignColors.DarkTheme.DarkTertiary.instance.tone3
    offsets.forEach {
        // The dots have a fixed pixel radius and do not scale with the blob.
        scope.drawCircle(
            color = dotInk,
            radius = 2.5f,
            center = it
        )
    }
    // An outline ring of radius 4 marks the given centre; drawBlob passes blob.seed here.
    scope.drawCircle(
        color = lineInk,
        radius = 4f,
        center = center,
        style = Stroke(width = 1.5f)
    )
}
