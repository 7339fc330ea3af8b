/*
 * Stand-in for com.adamglin:phosphor-icon (not served): the icon styles and the placeholder that every icon draws.
 */
package com.adamglin.phosphoricons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** The icons of each style, reached through the properties below. */
object RegularIcons
object FillIcons
object BoldIcons

val com.adamglin.PhosphorIcons.Regular: RegularIcons get() = RegularIcons
val com.adamglin.PhosphorIcons.Fill: FillIcons get() = FillIcons
val com.adamglin.PhosphorIcons.Bold: BoldIcons get() = BoldIcons

private val icons = java.util.concurrent.ConcurrentHashMap<String, ImageVector>()

/**
 * The placeholder for icon [name] in [style]: a circle, square, triangle or diamond (chosen from the name) in a
 * 24x24 box, solid for Fill and Bold, an outline for Regular. Icon() tints it with the content colour.
 */
fun placeholderIcon(style: String, name: String): ImageVector = icons.getOrPut("$style.$name") {
    val shape = name.hashCode().mod(4)
    ImageVector.Builder("$style.$name", 24.dp, 24.dp, 24f, 24f).path(
        fill = SolidColor(Color.Black),
        pathFillType = PathFillType.EvenOdd,
    ) {
        shape(shape, 10f)
        if (style == "Regular") shape(shape, 7.5f)
    }.build()
}

private fun PathBuilder.shape(kind: Int, r: Float) {
    val c = 12f
    when (kind) {
        0 -> { // circle
            moveTo(c - r, c)
            arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, c + r, c)
            arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, c - r, c)
        }
        1 -> { moveTo(c - r, c - r); lineTo(c + r, c - r); lineTo(c + r, c + r); lineTo(c - r, c + r) } // square
        2 -> { moveTo(c, c - r); lineTo(c + r, c + r * 0.8f); lineTo(c - r, c + r * 0.8f) } // triangle
        else -> { moveTo(c, c - r); lineTo(c + r, c); lineTo(c, c + r); lineTo(c - r, c) } // diamond
    }
    close()
}
