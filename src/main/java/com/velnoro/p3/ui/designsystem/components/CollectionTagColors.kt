/*
 * Groups the four colors a collection tag uses for its icon, border, background and text.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color

data class CollectionTagColors(
    val icon: Color
    ,
    val border: Color
    ,
    val background: Color
    ,
    val text: Color
)
