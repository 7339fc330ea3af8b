package com.velnoro.app.ui.screens.sources

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme

/** True when [row] is not enabled, or when it is paused. */
fun isInactive(row: SourceRow): Boolean = !row.isEnabled || row.isPaused

/**
 * Renders [path] on a single line, but when it doesn't fit, drops characters from the *start*
 * instead of the end, so the end of the path stays visible, e.g. `...\Sites\MyProject`.
 *
 * How it works: measures the whole [path] first. Only if it doesn't fit does it fall back to a
 * manual left-truncation: try the path's own final path segment (everything from the last `/`
 * or `\`, inclusive) whole, prefixed with `...`, and only proceed to a character-by-character
 * binary search over how much of the right-hand side of the path fits when even that much
 * overflows.
 */
@Composable
fun StartEllipsizedPathText(
    path: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TangleDesignSystem.typography.bodyLarge,
    color: Color = DarkTheme.DarkPrimary.tone6,
) {
    val measurer = rememberTextMeasurer()
    SubcomposeLayout(modifier) { constraints ->
        val maxWidthPx = constraints.maxWidth
        fun widthOf(text: String): Int =
            measurer.measure(
                text = text,
                style = style,
                overflow = TextOverflow.Clip,
                maxLines = 1,
            ).size.width
        // Measuring with Clip and one line gives the natural single-line width to compare against
        // the available width.
        val fitsWhole = widthOf(path) <= maxWidthPx
        val resolved = if (fitsWhole) {
            path
        } else {
            val ellipsis = "..."
            val lastIndex = path.length - 1
            // A separator in the last position is ignored -> no empty final segment
            val splitIdx = charArrayOf('/', '\\').maxOfOrNull { separator ->
                val idx = path.lastIndexOf(separator)
                if (idx >= 0 && idx < lastIndex) idx else -1
            } ?: -1
            val finalSegment = if (splitIdx >= 0) path.substring(splitIdx) else null
            val candidate = finalSegment?.let { ellipsis + it }
            // Accepting the whole final segment first avoids cutting a file or folder name
            // mid-word when it fits.
            if (candidate != null && widthOf(candidate) <= maxWidthPx) {
                candidate
            } else {
                // There is no final path segment, or even `...` + the final path segment is
                // too wide -- binary-search the longest right-hand chunk of `path` that fits.
                var lo = 0
                // Upper bound is the whole path, so the search may end up keeping every character
                // behind "...".
                var hi = path.length
                var best = 0
                // Width grows with the number of kept characters, so the search converges on the
                // largest count whose text fits; best stays 0 when even "..." alone overflows.
                while (lo <= hi) {
                    val mid = (lo + hi) / 2
                    val w = widthOf(ellipsis + path.takeLast(mid))
                    if (w <= maxWidthPx) {
                        best = mid
                        lo = mid + 1
                    } else {
                        hi = mid - 1
                    }
                }
                ellipsis + path.takeLast(best)
            }
        }
        // Distinct slot ids keep the full and ellipsized Text as separate compositions when the
        // fit result flips between measurements.
        val placeable = if (fitsWhole) {
            subcompose("full") { Text(text = path, color = color, maxLines = 1, style = style) }
                .first().measure(constraints)
        } else {
            subcompose("ellipsized") { Text(text = resolved, color = color, maxLines = 1, style = style) }
                .first().measure(constraints)
        }
        // Caps the reported width at the incoming maximum so an overflowing measurement never
        // widens the parent.
        val width = minOf(constraints.maxWidth, placeable.width)
        layout(width, placeable.height) { placeable.place(0, 0) }
    }
}
