/*
 * Rounded corner shapes built from the Dimens radii; fullShape uses CornerXLarge, and instance
 * returns the object itself.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.foundation.shape.RoundedCornerShape

object CornerShapes {
    val instance get() = this
    val smallShape = RoundedCornerShape(Dimens.CornerSmall)
    val mediumShape = RoundedCornerShape(Dimens.CornerMedium)
    val largeShape = RoundedCornerShape(Dimens.CornerLarge)
    val fullShape = RoundedCornerShape(Dimens.CornerXLarge)
}
