/*
 * Stand-in for com.adamglin:phosphor-icon (not served): the Bold icons this program uses, each a plain placeholder.
 */
package com.adamglin.phosphoricons.bold

import androidx.compose.ui.graphics.vector.ImageVector
import com.adamglin.phosphoricons.BoldIcons
import com.adamglin.phosphoricons.placeholderIcon

val BoldIcons.X: ImageVector get() = placeholderIcon("Bold", "X")
