/*
 * Holds the duration and track count labels for hidden content, both defaulting to a dash.
 */
package com.velnoro.ui.shell.inspector

data class InspectorHiddenContentData(
    val durationLabel: String = "—",
    val trackCountLabel: String = "—",
)
