/*
 * Fixed text metrics in three independent groups, font sizes and line heights in sp and weights as
 * Compose FontWeight values, which fit the size, line height and weight arguments of a style
 * factory such as textStyle.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography scale: font sizes, line heights and font weights.
 * These define the actual size values used throughout the app.
 */
object TypeScale {
    /**
     * Sizes in sp, so rendered text scales with the user's font size setting.
     */
    object FontSizeScale {
        val sp11 = 11.sp
        val sp12 = 12.sp
        val sp14 = 14.sp
        val sp16 = 16.sp
        val sp20 = 20.sp
        val sp24 = 24.sp
        val sp32 = 32.sp
        val sp40 = 40.sp
        val sp56 = 56.sp
    }

    object LineHeightScale {
        val lineHeight14 = 14.sp
        val lineHeight16 = 16.sp
        val lineHeight20 = 20.sp
        val lineHeight24 = 24.sp
        /**
         * Same 24 sp as lineHeight24.
         */
        val lineHeight24Alt = 24.sp
        val lineHeight32 = 32.sp
        val lineHeight40 = 40.sp
        val lineHeight44 = 44.sp
        val lineHeight56 = 56.sp
    }

    /**
     * The standard Compose weights 400, 500, 600 and 700.
     */
    object FontWeights {
        val weightNormal = FontWeight.Normal
        val weightMedium = FontWeight.Medium
        val weightSemiBold = FontWeight.SemiBold
        val weightBold = FontWeight.Bold
    }
}
