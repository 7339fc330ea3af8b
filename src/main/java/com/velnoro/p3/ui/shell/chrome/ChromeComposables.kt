/*
 * Keeps two composable lambdas that draw a 16-size icon in whatever tint the caller passes, with
 * no content description.
 */
package com.velnoro.p3.ui.shell.chrome

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.components.TangleIcon

object ChromeComposables {

    val iconLambda: @Composable (Color) -> Unit = { tint ->
        TangleIcon(AppIcons.minus, null, tint = tint, size = TangleIconSize.Icon16)
    }

    /**
     * Same as iconLambda, but draws the close icon instead of minus.
     */
    val altIconLambda: @Composable (Color) -> Unit = { tint ->
        TangleIcon(AppIcons.close, null, tint = tint, size = TangleIconSize.Icon16)
    }

}
