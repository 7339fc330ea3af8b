/*
 * Holds one filter's inspector display data, defaulting both labels to a dash.
 */
package com.velnoro.app.ui.shell.sidebar

data class ShellFilterInspectorSummary(
    val itemId: String,
    val name: String,
    val iconKey: String? = null,
    val durationLabel: String = "—",
    val trackCountLabel: String = "—"
)
