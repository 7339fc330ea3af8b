/*
 * Pairs an icon and its accessibility label with a click callback; the test tag is optional and
 * defaults to null.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.graphics.vector.ImageVector

data class CompactFilterFieldAction(
    val icon: ImageVector,
    val contentDescription: String,
    val onClick: () -> Unit,
    val testTag: String? = null,
)
