/*
 * Holds the name, icon, duration label and track count label shown for a filter.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.ui.graphics.vector.ImageVector

data class InspectorFilterContentData(
    val name: String,
    val icon: ImageVector,
    val durationLabel: String,
    val trackCountLabel: String,
)
