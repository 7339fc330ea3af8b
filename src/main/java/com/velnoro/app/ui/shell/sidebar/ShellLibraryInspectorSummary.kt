/*
 * Holds three library-wide inspector labels, each defaulting to a dash placeholder.
 */
package com.velnoro.app.ui.shell.sidebar

data class ShellLibraryInspectorSummary(
    val durationLabel: String = "—",
    val trackCountLabel: String = "—",
    val listCountLabel: String = "—"
)
