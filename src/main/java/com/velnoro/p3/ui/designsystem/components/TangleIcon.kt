package com.velnoro.p3.ui.designsystem.components

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.iconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Tangle Icon
 *
 * Renders an icon, sized by [TangleIconSize] when [size] is given. Callers name the vector
 * [imageVector], [icon] or [vector]; the first one given is drawn.
 */
@Composable
fun TangleIcon(
    imageVector: ImageVector? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: TangleIconSize? = null,
    tint: Color = DesignColors.LightTheme.LightPrimary.tone1,
    icon: ImageVector? = null,
    vector: ImageVector? = null,
    iconSize: TangleIconSize? = null,
) {
    // When size is null, the caller's modifier passes through untouched and Icon falls back to its
    // own default sizing.
    val size = size ?: iconSize
    val finalModifier = if (size != null) {
        // The size is appended after the caller's modifier, so it applies after anything set
        // there.
        modifier.then(Modifier.iconSize(size))
    } else {
        modifier
    }
    Icon(
        imageVector = requireNotNull(imageVector ?: icon ?: vector) { "TangleIcon needs a vector" },
        contentDescription = contentDescription,
        modifier = finalModifier,
        tint = tint
    )
}
