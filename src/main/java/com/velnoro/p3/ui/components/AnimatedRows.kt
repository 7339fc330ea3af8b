/*
 * Shows a list as a column whose rows fade and resize as they come and go, while the previous rows
 * are held in a state list. Each composition merges the new list into the rows on screen, keeping
 * removed keys in their old positions. It then drives one transition state per key toward visible
 * or hidden. A row is dropped from the list and the map only after its hide animation has settled.
 */
package com.velnoro.p3.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

// Column whose rows animate in and out as their keys enter or leave the list;
// removed rows stay in place until their exit animation has finished.
@Composable
fun <T> AnimatedRows(
    list: List<T>,
    key: (T) -> Any,
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    animate: Boolean = false,
    content: @Composable ColumnScope.(T) -> Unit,
) {
    // Rows currently on screen, as key and item pairs, including rows still animating out.
    val items = remember { mutableStateListOf<Pair<Any, T>>() }
    val states = remember { mutableMapOf<Any, MutableTransitionState<Boolean>>() }
    // Plain array, not state, so clearing the flag after the first pass never triggers
    // recomposition; rows present at first composition start visible, and later rows start hidden
    // so they animate in.
    val composition = remember { booleanArrayOf(true) }

    val keys = list.map { key(it) }
    val target = list.associateBy { key(it) }
    val snapshot = items.toList()

    // Merge the new list with the shown rows, keeping removed rows where they were
    val merged = mutableListOf<Pair<Any, T>>()
    var index = 0

    // Example: shown [A,B,C] and new [A,C,D] gives [A,B,C,D], with B kept where it was for its
    // exit.
    keys.forEachIndexed { pos, k ->
        while (index < snapshot.size && snapshot[index].first !in target) {
            merged.add(snapshot[index])
            index += 1
        }
        // The cursor advances only on a match, so a moved key is not consumed here and is skipped
        // by the tail loop because it is still in the target.
        if (index < snapshot.size && snapshot[index].first == k) {
            index += 1
        }
        merged.add(k to list[pos])
    }

    while (index < snapshot.size) {
        if (snapshot[index].first !in target) {
            merged.add(snapshot[index])
        }
        index += 1
    }

    // Writing only on change means an unchanged list leaves the observed state list untouched.
    if (merged != snapshot) {
        items.clear()
        items.addAll(merged)
    }

    val initialVisible = composition[0]
    composition[0] = false

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        items.forEach { (k, item) ->
            androidx.compose.runtime.key(k) {
                val state = states.getOrPut(k, { MutableTransitionState(initialVisible) })
                // If a key comes back before its exit finishes, this flips the same state back to
                // visible.
                state.targetState = k in target

                AnimatedVisibility(
                    visibleState = state,
                    enter =
                        if (animate) {
                            fadeIn(animationSpec = tween(80))
                        } else {
                            expandVertically(animationSpec = tween(220, easing = MotionTokens.Easings.emphasizedEasing)) +
                                fadeIn(animationSpec = tween(220))
                        },
                    exit =
                        if (animate) {
                            fadeOut(animationSpec = tween(80))
                        } else {
                            shrinkVertically(animationSpec = tween(220, easing = MotionTokens.Easings.emphasizedEasing)) +
                                fadeOut(animationSpec = tween(110))
                        },
                ) {
                    Column(
                        modifier = Modifier.padding(bottom = if (item === items.lastOrNull()?.second) 0.dp else spacing),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        content(item)
                    }
                }

                // Runs once the hide animation has settled; removing the entry changes the list
                // and recomposes without the row.
                if (state.isIdle && !state.currentState && k !in target) {
                    LaunchedEffect(k) {
                        items.removeAll { it.first == k }
                        states.remove(k)
                    }
                }
            }
        }
    }
}
