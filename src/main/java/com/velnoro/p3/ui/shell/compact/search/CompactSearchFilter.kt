package com.velnoro.p3.ui.shell.compact.search

/** The compact search's chips: both sections, the library's matches alone, or the platforms' alone. */
enum class CompactSearchFilter(val label: String) {
    All("All"),
    Library("Library"),
    Everywhere("Everywhere"),
}
