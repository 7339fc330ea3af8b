package com.velnoro.player.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.sectionEnterTransition

/**
 * A column of [items], [spacing] apart, each drawn by [content] under its [key], so a row keeps its
 * state when the order changes. Rows there from the start show at once; a row that joins later
 * fades in (briefly under [reduceMotion]).
 */
@Composable
fun <T> ListSection(
    items: List<T>,
    key: (T) -> Any,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    content: @Composable (T) -> Unit,
) {
    val firstPass = remember { booleanArrayOf(true) }
    SideEffect { firstPass[0] = false }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing)) {
        items.forEach { item ->
            key(key(item)) {
                val visible = remember { MutableTransitionState(firstPass[0]) }
                visible.targetState = true
                AnimatedVisibility(visibleState = visible, enter = sectionEnterTransition(reduceMotion)) {
                    content(item)
                }
            }
        }
    }
}
