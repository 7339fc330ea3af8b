/*
 * Internal value holding button text and its optional leading and trailing icons.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TangleButtonContentSnapshot(
    val text: String,
    val leadingIcon: ImageVector?,
    val trailingIcon: ImageVector?,
)
