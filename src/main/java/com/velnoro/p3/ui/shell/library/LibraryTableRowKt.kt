/*
 * Shows or hides a group of child rows under one library row, animating height and opacity
 * together over 200 ms whenever expanded changes, and holds size constants for library rows.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.components.TangleTableCells
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens.MotionAliases

val ChildRowSpacing = TangleTableCells.RowHeight

val LibraryRowHeight = 88.dp

private val MinTouchTarget = 48.dp

private val IconSize = 24.dp

@Composable
fun LibraryExpandedChildRows(parentId: Long, expanded: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val fadeSpec = tween<Float>(durationMillis = 200, easing = MotionAliases.DefaultEasing)
    val sizeSpec = tween<IntSize>(durationMillis = 200, easing = MotionAliases.DefaultEasing)
    // Size and fade share the same duration and easing, so the height change and the opacity
    // change finish together.
    val enterTransition: EnterTransition = expandVertically(sizeSpec) + fadeIn(fadeSpec)
    val exitTransition: ExitTransition = shrinkVertically(sizeSpec) + fadeOut(fadeSpec)
    // Once the exit animation ends, AnimatedVisibility removes the content from composition.
    AnimatedVisibility(
        visible = expanded,
        modifier = Modifier.testTag("library-child-rows-$parentId"),
        enter = enterTransition,
        exit = exitTransition,
    ) {
        // The Column gives content the ColumnScope its lambda type requires and stacks the child
        // rows vertically.
        Column { content() }
    }
}
