package com.velnoro.app.ui.shell.compact.explore

/** Which way a compact list's sort option sorts; None for the options not chosen. */
enum class CompactSortDirection { None, Ascending, Descending }
