package com.velnoro.app.ui.shell.library

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.playback.ui.screens.tracks.table.TrackTableColumns
import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.p3.ui.table.TableColumnAlignment
import com.velnoro.p3.ui.table.applyColumnSpecs
import kotlin.math.abs

/** The fixed, non-adjustable width of the position ("#") column. */
private val orderColumnWidth = 52.dp

/** The fixed width of the star rating column. */
private val ratingColumnWidth = 112.dp

/** The fixed width of the BPM column. */
private val bpmColumnWidth = 80.dp

/** The fixed width of the key column. */
private val keyColumnWidth = 64.dp

/** The fixed width of the duration column. */
private val durationColumnWidth = 80.dp

/** The fixed width of the "Added on" column. */
private val addedAtColumnWidth = 112.dp

/** The fixed width of the color column. */
private val colorColumnWidth = 140.dp

/** The column registry of the shared tracks table. */
fun defaultColumns(): List<TableColumn> = TrackTableColumns.createColumns()

/** The registry of every library-table column, in its default order. */
fun createLibraryColumns(): List<TableColumn> = listOf(
    TableColumn(key = "title", title = "Title", width = 280.dp, minWidth = 200.dp, maxWidth = 400.dp),
    TableColumn(key = "album", title = "Album", width = 200.dp, minWidth = 160.dp, maxWidth = 400.dp),
    TableColumn(key = "playlists", title = "Playlists", width = 300.dp, minWidth = 200.dp, maxWidth = 600.dp),
    TableColumn(key = "tags", title = "Tags", width = 240.dp, minWidth = 200.dp, maxWidth = 600.dp),
    TableColumn(
        key = "color",
        title = "Color",
        width = colorColumnWidth,
        minWidth = colorColumnWidth,
        resizable = false,
    ),
    TableColumn(
        key = "bpm",
        title = "BPM",
        width = bpmColumnWidth,
        minWidth = bpmColumnWidth,
        resizable = false,
        alignment = TableColumnAlignment.End,
        headerAlignment = TableColumnAlignment.End,
    ),
    TableColumn(key = "sourceType", title = "Sources", width = 112.dp, minWidth = 80.dp, maxWidth = 300.dp),
    TableColumn(
        key = "starRating",
        title = "Rating",
        width = ratingColumnWidth,
        minWidth = ratingColumnWidth,
        resizable = false,
    ),
    TableColumn(
        key = "key",
        title = "Key",
        width = keyColumnWidth,
        minWidth = keyColumnWidth,
        resizable = false,
    ),
    TableColumn(
        key = "duration",
        title = "Duration",
        width = durationColumnWidth,
        minWidth = durationColumnWidth,
        resizable = false,
        alignment = TableColumnAlignment.End,
        headerAlignment = TableColumnAlignment.End,
    ),
    TableColumn(
        key = "addedAt",
        title = "Added on",
        width = addedAtColumnWidth,
        minWidth = addedAtColumnWidth,
        resizable = false,
        alignment = TableColumnAlignment.End,
        headerAlignment = TableColumnAlignment.End,
    ),
)

/**
 * Applies a persisted format ([specs]) to the library registry via [applyColumnSpecs], leaving out the
 * order column. The fixed-width columns get their fixed widths back and the Title column is always shown.
 */
fun applySpecs(specs: List<ColumnSpec>): List<TableColumn> {
    // A fresh registry is built on each call, so the copies made below never change a shared list.
    val registry = createLibraryColumns()
    // The order column is filtered out after the specs are merged, so a persisted "order" spec
    // can't add a second order column.
    val merged = applyColumnSpecs(registry, specs)
        .filterNot { it.key == "order" }
        .map { column ->
            when (column.key) {
                "duration" -> column.copy(width = durationColumnWidth, minWidth = durationColumnWidth)
                "addedAt" -> column.copy(width = addedAtColumnWidth, minWidth = addedAtColumnWidth)
                "bpm" -> column.copy(width = bpmColumnWidth, minWidth = bpmColumnWidth)
                "key" -> column.copy(width = keyColumnWidth, minWidth = keyColumnWidth)
                "color" -> column.copy(width = colorColumnWidth, minWidth = colorColumnWidth)
                // The Title column can never be hidden.
                "title" -> column.copy(visible = true)
                "starRating" -> column.copy(width = ratingColumnWidth, minWidth = ratingColumnWidth)
                else -> column
            }
        }
    // Clamp every width back inside its [minWidth, maxWidth] range, so no out-of-range width gets persisted.
    return merged.map { column ->
        column.copy(width = coerceWidth(column.width, column.minWidth, column.maxWidth))
    }
}

/**
 * The display columns: the fixed order ("#") column first, then the registry with [specs] applied
 * ([applySpecs]).
 */
fun withOrderColumn(specs: List<ColumnSpec>): List<TableColumn> = listOf(
    TableColumn(
        key = "order",
        title = "#",
        width = orderColumnWidth,
        minWidth = orderColumnWidth,
        draggable = false,
        resizable = false,
        sortable = true,
        alignment = TableColumnAlignment.End,
        headerAlignment = TableColumnAlignment.End,
        // Keeps the position number (and the header above it) a little clear of the cell's end edge.
        contentPaddingEnd = 16.dp,
        // Same as width and minWidth, so the order column keeps its exact width.
        maxWidth = orderColumnWidth,
    ),
) + applySpecs(specs)

/**
 * The persistable [ColumnSpec]s for [columns], the order column excluded. A finite width is persisted;
 * a non-finite one is stored as null.
 */
fun toSpecs(columns: List<TableColumn>): List<ColumnSpec> = columns
    .filterNot { it.key == "order" }
    .map { column ->
        val width = column.width.value
        // Dp.Unspecified is NaN, and NaN fails every comparison, so it is stored as null. Positive
        // and negative infinity are also stored as null, so only real numbers are persisted.
        ColumnSpec(column.key, width = if (abs(width) <= Float.MAX_VALUE) width else null, visible = column.visible)
    }

/**
 * Whether the current table differs from the library registry in column order or width. Visibility is
 * not compared.
 */
fun hasColumnCustomizations(columns: List<TableColumn>): Boolean {
    val defaults = createLibraryColumns()
    val current = columns.filterNot { it.key == "order" }
    // Comparing the key lists catches reordering as well as added or missing columns. The width
    // loop below only runs when both hold the same keys in the same order.
    if (current.map { it.key } != defaults.map { it.key }) return true
    val defaultByKey = defaults.associateBy { it.key }
    return current.any { column ->
        val default = defaultByKey[column.key] ?: return true
        column.width != default.width
    }
}

/**
 * Resets [reconciled] to the registry's column order and widths. Each registry column keeps its other
 * saved settings when present; columns the registry lacks follow at the end in their saved order, and the
 * order column, if present, stays first.
 */
fun resetColumns(reconciled: List<TableColumn>): List<TableColumn> {
    val defaults = createLibraryColumns()
    val reconciledByKey = reconciled.associateBy { it.key }
    // Every registry column in registry order: the saved column with the default width, else the default itself.
    val ordered = defaults.map { default ->
        val saved = reconciledByKey[default.key]
        // Only the width is reset. Visibility and any other saved settings on the column are kept.
        if (saved == null) default else saved.copy(width = default.width)
    }
    val defaultKeys = defaults.map { it.key }.toSet()
    // Columns absent from the registry: keep them, in their saved relative order, at the end.
    val extra = reconciled.filter { it.key != "order" && it.key !in defaultKeys }
    // Only the first order column is kept, and it goes in front of the registry columns.
    val orderColumn = reconciled.firstOrNull { it.key == "order" }
    // The result is the order column (if any), then registry columns in registry order, then
    // extras.
    return listOfNotNull(orderColumn) + ordered + extra
}

/**
 * Moves the column [key] to [index] in one step. Returns [columns] unchanged when [key] isn't found,
 * [index] is out of range, or it's a no-op. The order column is never moved, and no column can be moved
 * in front of it.
 */
fun moveColumn(columns: List<TableColumn>, key: String, index: Int): List<TableColumn> {
    val from = columns.indexOfFirst { it.key == key }
    // The index is checked against the current list, so it means the column's final position once
    // the move is done.
    if (from == -1 || index !in columns.indices || from == index) return columns
    // The order column is refused even when the move would otherwise be valid.
    if (key == "order") return columns
    // When the order column leads, slot 0 belongs to it. Moving to index 0 is refused so it stays
    // first.
    if (index == 0 && columns.firstOrNull()?.key == "order") return columns
    val reordered = columns.toMutableList()
    // Removing first and then inserting puts the column exactly at index. For example, in [a, b,
    // c, d, e], moving b to 3 gives [a, c, d, b, e].
    reordered.add(index, reordered.removeAt(from))
    return reordered
}

/**
 * Resizes one resizable column by a drag [delta] (Dp), clamping the new width to the column's
 * `[minWidth, maxWidth]` range. A column with no explicit width resizes up from its minWidth.
 */
fun resizeColumn(columns: List<TableColumn>, key: String, delta: Float): List<TableColumn> =
    columns.map { column ->
        if (column.key != key || !column.resizable) {
            column
        } else {
            // A column with no width resizes from its minWidth. For example, with minWidth 80, a
            // delta of 20 gives 100.
            val current = if (column.width != Dp.Unspecified) column.width.value else column.minWidth.value
            // The result is clamped. For example, width 380 with a delta of +50 and maxWidth 400
            // gives 400. A drag past minWidth stops at minWidth.
            column.copy(width = coerceWidth((current + delta).dp, column.minWidth, column.maxWidth))
        }
    }

/**
 * Clamps [width] into a column's [minWidth, maxWidth] bounds. An unspecified [maxWidth] imposes no
 * ceiling.
 */
private fun coerceWidth(width: Dp, minWidth: Dp, maxWidth: Dp): Dp {
    // coerceIn throws when the lower bound exceeds the upper one, so every column needs minWidth
    // no greater than maxWidth.
    val upper = if (maxWidth != Dp.Unspecified) maxWidth.value else Float.POSITIVE_INFINITY
    return width.value.coerceIn(minWidth.value, upper).dp
}

/**
 * Shows the column [key] when [fill] is true and hides it otherwise. The Title and order columns are
 * left as they are.
 */
fun setColumnVisible(columns: List<TableColumn>, key: String, fill: Boolean): List<TableColumn> =
    columns.map { column ->
        when {
            // Title and order are never hidden or shown here, whatever fill says.
            column.key != key || key == "title" || key == "order" -> column
            else -> column.copy(visible = fill)
        }
    }
