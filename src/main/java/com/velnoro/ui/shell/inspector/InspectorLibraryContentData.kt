/*
 * Holds preformatted library summary labels, each defaulting to a dash placeholder.
 */
package com.velnoro.ui.shell.inspector

data class InspectorLibraryContentData(
    val durationLabel: String = "—",
    val trackCountLabel: String = "—",
    val listCountLabel: String = "—",
)
