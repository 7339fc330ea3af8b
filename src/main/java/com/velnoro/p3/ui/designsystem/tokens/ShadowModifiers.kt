/*
 * Applies every elevation drop-shadow layer to a modifier.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Shape

/**
 * The fold starts from this and applies the layers in list order.
 */
fun Modifier.applyShadows(shape: Shape): Modifier = ElevationTokens.DropShadows.shadows
    .fold(this) { modifier, shadow ->
        modifier.dropShadow(shape, shadow)
    }
