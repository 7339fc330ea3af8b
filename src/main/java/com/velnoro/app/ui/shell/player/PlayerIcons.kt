/*
 * Defines 24 by 24 dp outline icons for the player from SVG path strings. Each icon is built on
 * first access through a lazy delegate and then reused. All of them go through one builder, which
 * prefixes the name, sets a 24-unit viewport matching the path coordinates, and applies round caps
 * and joins.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object PlayerIcons {
    /**
     * Uses a single path with the default 1.8 stroke width and no fill.
     */
    val chevronDown: ImageVector by lazy { buildIcon("chevron-down", arrayOf("M6 9l6 6 6-6")) }
    val queue: ImageVector by lazy {
        // Each array item becomes its own path in the vector, drawn in array order.
        buildIcon("queue", arrayOf("M4 6h11M4 11h11M4 16h6", "M15 14.5v6l5-3z"))
    }
    private val more: ImageVector by lazy {
        buildIcon(
            "more",
            arrayOf(
                "M5 10.6a1.4 1.4 0 1 0 0 2.8a1.4 1.4 0 1 0 0-2.8z",
                "M12 10.6a1.4 1.4 0 1 0 0 2.8a1.4 1.4 0 1 0 0-2.8z",
                "M19 10.6a1.4 1.4 0 1 0 0 2.8a1.4 1.4 0 1 0 0-2.8z",
            ),
        )
    }
    val devices: ImageVector by lazy {
        buildIcon(
            "devices",
            arrayOf(
                "M4.5 5h10a1.5 1.5 0 0 1 1.5 1.5v7a1.5 1.5 0 0 1-1.5 1.5h-10a1.5 1.5 0 0 1-1.5-1.5v-7a1.5 1.5 0 0 1 1.5-1.5z",
                "M18 9h2a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1h-2a1 1 0 0 1-1-1v-8a1 1 0 0 1 1-1z",
                "M7 19h5",
            ),
        )
    }
    val previous: ImageVector by lazy {
        // Uses a heavier 2f stroke. setOf(0) fills only the first path, so the second stays a
        // stroked line.
        buildIcon("previous", arrayOf("M18 6v12L8 12z", "M6 6v12"), strokeWidth = 2f, filled = setOf(0))
    }
    val next: ImageVector by lazy {
        // Styled like previous: index 0 is filled, and index 1 is stroked only.
        buildIcon("next", arrayOf("M6 6v12l10-6z", "M18 6v12"), strokeWidth = 2f, filled = setOf(0))
    }
    val pauseOutline: ImageVector by lazy {
        // The built name becomes compact-full-player-pause-outline.
        buildIcon("pause-outline", arrayOf("M8 5v14M16 5v14"))
    }
    val playOutline: ImageVector by lazy {
        buildIcon("play-outline", arrayOf("M8 5v14l11-7z"))
    }
    val plus: ImageVector by lazy {
        buildIcon("plus", arrayOf("M12 5v14M5 12h14"))
    }

    // Every path is stroked in white; paths whose index is in [filled] are also filled.
    private fun buildIcon(
        name: String,
        paths: Array<String>,
        strokeWidth: Float = 1.8f,
        filled: Set<Int> = emptySet(),
    ): ImageVector =
        ImageVector.Builder(
            name = "compact-full-player-$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Fill is chosen by position in the array, so reordering paths changes which one is
            // filled. An index in filled beyond the array's size never matches.
            paths.forEachIndexed { index, pathData ->
                addPath(
                    pathData = addPathNodes(pathData),
                    fill = if (index in filled) SolidColor(Color.White) else null,
                    stroke = SolidColor(Color.White),
                    strokeLineWidth = strokeWidth,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()
}
