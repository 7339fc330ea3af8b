/*
 * Draws a shadow-style outline behind a composable's content. The shape's outline becomes a Path.
 * An inset style strokes it with a gradient from the style color to transparent. Otherwise the
 * opaque style color fills it, shifted by the style offsets.
 */
package com.velnoro.p3.ui.support

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import com.velnoro.p3.ui.designsystem.tokens.ShadowStyles.ShadowStyle

fun Modifier.outlineModifier(shadow: ShadowStyle, shape: Shape = RectangleShape): Modifier {
    return then(
        Modifier.drawBehind {
            val layoutDirection = layoutDirection
            val outline = shape.createOutline(size, layoutDirection, Density(density, fontScale))
            // Generic outlines reuse their own path, while rounded and plain rectangles are copied
            // into a new Path so one drawPath call serves all. Any other outline type leaves an
            // empty path that draws nothing.
            val path = when (outline) {
                is Outline.Generic -> outline.path
                is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
                is Outline.Rectangle -> Path().apply { addRect(outline.rect) }
                else -> Path()
            }

            val color = shadow.color

            // The blur radius is converted but not applied to the drawing.
            val blurRadius = shadow.blur.toPx()
            // The offsets are converted from Dp to pixels with the current density, and only the
            // non-inset branch uses them.
            val widthOffset = shadow.offsetX.toPx()
            val heightOffset = shadow.offsetY.toPx()
            if (shadow.inset) {
                val colors = listOf(color, Color.Transparent)
                // The gradient is centred on the box and reaches transparent at two-thirds of the
                // shorter side. For a 90 by 60 px box the radius is 40 px, so the 1.5 px stroke
                // fades toward the corners.
                drawPath(
                    path = path,
                    blendMode = BlendMode.SrcAtop,
                    brush = Brush.radialGradient(
                        colors = colors,
                        center = Offset(
                            x = size.width / 2f,
                            y = size.height / 2f
                        ),
                        radius = this@drawBehind.size.minDimension / 1.5f
                    ),
                    style = Stroke(1.5f)
                )
            } else {
                translate(widthOffset, heightOffset) {
                    // Alpha is forced to 1, so any transparency in the style color is ignored.
                    val outlineColor = color.copy(alpha = 1.0f)
                    drawPath(
                        path = path,
                        color = outlineColor,
                        alpha = 1f,
                        blendMode = BlendMode.SrcOver,
                        style = Fill
                    )
                }
            }
        }
    )
}
