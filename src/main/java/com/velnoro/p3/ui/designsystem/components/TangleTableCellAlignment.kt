package com.velnoro.p3.ui.designsystem.components

/** Where a table cell aligns its content. */
enum class TangleTableCellAlignment {
    Start,
    End,
}

/** Where a table header aligns its label. */
enum class TangleTableHeaderAlignment {
    Start,
    End,
}

/** The sort a table header shows. */
enum class TangleTableHeaderSortDirection {
    Ascending,
    Descending,
}
