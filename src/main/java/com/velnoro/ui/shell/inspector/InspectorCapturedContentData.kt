/*
 * Holds three display labels for captured content, each defaulting to a dash.
 */
package com.velnoro.ui.shell.inspector

data class InspectorCapturedContentData(
    val postCountLabel: String = "—",
    val trackCountLabel: String = "—",
    val foundCountLabel: String = "—",
)
