/*
 * Models a source icon as either a drawable resource with its path and optional portable vector
 * fallback, or a plain ImageVector.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.DrawableResource

sealed interface SourceIcon {
    data class DrawableIcon(
        val resource: DrawableResource,
        val resourcePath: String,
        val portableFallback: ImageVector?,
    ) : SourceIcon

    data class VectorIcon(val imageVector: ImageVector) : SourceIcon
}
