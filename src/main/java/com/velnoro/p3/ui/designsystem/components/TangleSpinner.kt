package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion

/**
 * An indeterminate spinner: the circle-notch icon turning once a second, still where motion is
 * reduced. Callers give the colour as [color] or [tint].
 */
@Composable
fun TangleSpinner(
    modifier: Modifier = Modifier,
    size: TangleIconSize = TangleIconSize.Icon20,
    contentDescription: String? = null,
    color: Color = DesignColors.Icon.Neutral.secondary,
    tint: Color? = null,
) {
    val transition = rememberInfiniteTransition("tangle-spinner")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1_000, easing = LinearEasing)),
        label = "tangle-spinner-rotation",
    )
    val still = LocalReduceMotion.current
    TangleIcon(
        imageVector = AppIcons.circleNotch(),
        contentDescription = contentDescription,
        modifier = modifier.graphicsLayer { rotationZ = if (still) 0f else rotation },
        size = size,
        tint = tint ?: color,
    )
}

/** [TangleSpinner] under the name some callers use. */
@Composable
fun tangleSpinner(
    modifier: Modifier = Modifier,
    size: TangleIconSize = TangleIconSize.Icon20,
    contentDescription: String? = null,
    color: Color = DesignColors.Icon.Neutral.secondary,
    tint: Color? = null,
) = TangleSpinner(modifier, size, contentDescription, color, tint)
