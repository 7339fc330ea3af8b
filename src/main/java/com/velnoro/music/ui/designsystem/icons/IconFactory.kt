/*
 * Wraps either a bundled drawable resource or a plain ImageVector in a SourceIcon variant;
 * drawable icons also carry the path drawable/<assetName>.svg.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.DrawableResource

public object IconFactory {
  public fun fromDrawable(resource: DrawableResource, assetName: String, vector: ImageVector?): SourceIcon {
    return SourceIcon.DrawableIcon(resource, "drawable/$assetName.svg", vector)
  }

  public fun fromVector(icon: ImageVector): SourceIcon {
    return SourceIcon.VectorIcon(icon)
  }
}
