/*
 * Builds the compact Library screen's outline icons as Compose ImageVectors from SVG path strings.
 * Each public property is a lazy delegate, so its builder runs on the first read and the same
 * vector is returned afterwards. Every builder passes a name and one or more path strings to
 * buildIcon, which strokes each string in white with round caps and joins on a 24 by 24 viewport
 * and adds no fill, so the numbers in the path strings below read directly as units of that box.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object LibraryIcons {
    /**
     * The default lazy mode is synchronized, so concurrent first reads still build this vector
     * only once.
     */
    val libraryIcon: ImageVector by lazy { buildLibraryIcon() }
    val searchIcon: ImageVector by lazy { buildSearchIcon() }
    val syncIcon: ImageVector by lazy { buildSyncIcon() }
    val bellOffIcon: ImageVector by lazy { buildBellOffIcon() }
    val filtersIcon: ImageVector by lazy { buildFiltersIcon() }
    val listIcon: ImageVector by lazy { buildListIcon() }
    val graphIcon: ImageVector by lazy { buildGraphIcon() }
    private val chevronLeftIcon: ImageVector by lazy { buildChevronLeftIcon() }
    val chevronRightIcon: ImageVector by lazy { buildChevronRightIcon() }
    val arrowUpIcon: ImageVector by lazy { buildArrowUpIcon() }
    val arrowDownIcon: ImageVector by lazy { buildArrowDownIcon() }
    val arrowBackIcon: ImageVector by lazy { buildArrowBackIcon() }
    val chevronBackIcon: ImageVector by lazy { buildChevronBackIcon() }
    val moreIcon: ImageVector by lazy { buildMoreIcon() }
    val sortIcon: ImageVector by lazy { buildSortIcon() }
    val pinIcon: ImageVector by lazy { buildPinIcon() }
    val unpinIcon: ImageVector by lazy { buildUnpinIcon() }
    val pencilIcon: ImageVector by lazy { buildPencilIcon() }
    val externalLinkIcon: ImageVector by lazy { buildExternalLinkIcon() }
    val trashIcon: ImageVector by lazy { buildTrashIcon() }

    private fun buildIcon(name: String, paths: Array<String>, strokeWidth: Float = 1.8f): ImageVector {
        val builder = ImageVector.Builder(
            "compact-nav-$name",
            24.dp,
            24.dp,
            24f,
            24f
        )
        // Each string becomes its own path in array order, so later strings paint over earlier
        // ones where they overlap.
        paths.forEach { pathData ->
            builder.addPath(
                pathData = addPathNodes(pathData),
                stroke = SolidColor(Color.White),
                strokeLineWidth = strokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        return builder.build()
    }

    private fun buildLibraryIcon(): ImageVector =
        buildIcon(
            "library",
            arrayOf(
                "M4 4v16M9 4v16M14 5l5 15"
            )
        )

    /**
     * The two relative arcs go from (11,4) down to (11,18) and back, closing a circle of radius 7
     * centred at (11,11); the handle runs from (20,20) to (16.5,16.5).
     */
    private fun buildSearchIcon(): ImageVector =
        buildIcon(
            "search",
            arrayOf(
                "M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14z",
                "M20 20l-3.5-3.5"
            )
        )

    private fun buildSyncIcon(): ImageVector =
        buildIcon(
            "sync",
            arrayOf(
                "M20 12a8 8 0 0 1-14.3 4.9M4 12a8 8 0 0 1 14.3-4.9",
                "M18.5 3v4.2h-4.2M5.5 21v-4.2h4.2"
            )
        )

    /**
     * The first path's base line H3 runs from x 21 back to x 3 at y 17; the third path is a full
     * diagonal from (3,3) to (21,21) drawn over the bell.
     */
    private fun buildBellOffIcon(): ImageVector =
        buildIcon(
            "bellOff",
            arrayOf(
                "M6 8a6 6 0 0 1 12 0c0 7 3 9 3 9H3s3-2 3-9",
                "M10.3 21a2 2 0 0 0 3.4 0",
                "M3 3l18 18"
            )
        )

    private fun buildFiltersIcon(): ImageVector =
        buildIcon(
            "filters",
            arrayOf(
                "M4 7h16M7 12h10M10 17h4"
            )
        )

    /**
     * Each dot is a radius-1 circle built from two arcs, centred at x 4 on the same y as its line:
     * 6, 12 and 18.
     */
    private fun buildListIcon(): ImageVector =
        buildIcon(
            "list",
            arrayOf(
                "M8 6h12M8 12h12M8 18h12",
                "M4 5a1 1 0 1 0 0 2a1 1 0 1 0 0-2z",
                "M4 11a1 1 0 1 0 0 2a1 1 0 1 0 0-2z",
                "M4 17a1 1 0 1 0 0 2a1 1 0 1 0 0-2z"
            )
        )

    /**
     * Nodes are radius-2 circles centred at (6,16), (12,8) and (18,14); the last path draws the
     * two strokes connecting them.
     */
    private fun buildGraphIcon(): ImageVector =
        buildIcon(
            "graph",
            arrayOf(
                "M6 14a2 2 0 1 0 0 4a2 2 0 1 0 0-4z",
                "M12 6a2 2 0 1 0 0 4a2 2 0 1 0 0-4z",
                "M18 12a2 2 0 1 0 0 4a2 2 0 1 0 0-4z",
                "M7.5 14.5l3-5M13.7 9.3l2.8 3.4"
            )
        )

    private fun buildChevronLeftIcon(): ImageVector =
        buildIcon("chevron-left", arrayOf("M15 6l-6 6 6 6"))

    private fun buildChevronRightIcon(): ImageVector =
        buildIcon("chevron-right", arrayOf("M9 6l6 6-6 6"))

    private fun buildArrowUpIcon(): ImageVector =
        buildIcon("arrow-up", arrayOf("M12 19V5M6 11l6-6 6 6"))

    private fun buildArrowDownIcon(): ImageVector =
        buildIcon("arrow-down", arrayOf("M12 5v14M6 13l6 6 6-6"))

    private fun buildArrowBackIcon(): ImageVector =
        buildIcon("arrow-back", arrayOf("M20 12H5M11 5l-7 7 7 7"))

    /**
     * Same path as chevron-left, drawn with a 2.2f stroke instead of the 1.8f default.
     */
    private fun buildChevronBackIcon(): ImageVector =
        buildIcon("chevron-back", arrayOf("M15 6l-6 6 6 6"), strokeWidth = 2.2f)

    /**
     * Three radius-1.4 dots centred on y 12 at x 5, 12 and 19, since each starts 1.4 above centre
     * at y 10.6.
     */
    private fun buildMoreIcon(): ImageVector =
        buildIcon(
            "more",
            arrayOf(
                "M5 10.6a1.4 1.4 0 1 0 0 2.8a1.4 1.4 0 1 0 0-2.8z",
                "M12 10.6a1.4 1.4 0 1 0 0 2.8a1.4 1.4 0 1 0 0-2.8z",
                "M19 10.6a1.4 1.4 0 1 0 0 2.8a1.4 1.4 0 1 0 0-2.8z"
            )
        )

    private fun buildSortIcon(): ImageVector =
        buildIcon("sort", arrayOf("M7 20V4M3 8l4-4 4 4", "M17 4v16M13 16l4 4 4-4"))

    private fun buildPinIcon(): ImageVector =
        buildIcon("pin", arrayOf("M9 4h6l-1 6 3 3H7l3-3z", "M12 13v7"))

    /**
     * The pin's two paths plus a diagonal from (4,4) to (20,20), which, as the last path, draws
     * over them.
     */
    private fun buildUnpinIcon(): ImageVector =
        buildIcon("unpin", arrayOf("M9 4h6l-1 6 3 3H7l3-3z", "M12 13v7", "M4 4l16 16"))

    private fun buildPencilIcon(): ImageVector =
        buildIcon("pencil", arrayOf("M4 20h4L19 9l-4-4L4 16z"))

    /**
     * The second path outlines the box with 1-unit rounded corners and leaves it open between
     * (10,6) and (18,14), where the arrow of the first path sits.
     */
    private fun buildExternalLinkIcon(): ImageVector =
        buildIcon("external-link", arrayOf("M14 4h6v6M20 4l-9 9", "M18 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1h5"))

    private fun buildTrashIcon(): ImageVector =
        buildIcon("trash", arrayOf("M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13"))
}
