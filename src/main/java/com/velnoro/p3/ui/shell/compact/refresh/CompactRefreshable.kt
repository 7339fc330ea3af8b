package com.velnoro.p3.ui.shell.compact.refresh

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Velocity

/**
 * Lets a page be pulled to sync where its content does not scroll (an empty page, a short list): vertical
 * drags that nothing under them takes reach the pull as scrolling would, and their release as a fling.
 */
@Composable
fun Modifier.compactRefreshable(): Modifier {
    val dispatcher = remember { NestedScrollDispatcher() }
    val connection = remember { object : NestedScrollConnection {} }
    val dragState = rememberDraggableState { delta ->
        val pre = dispatcher.dispatchPreScroll(Offset(0f, delta), NestedScrollSource.UserInput)
        dispatcher.dispatchPostScroll(Offset.Zero, Offset(0f, delta - pre.y), NestedScrollSource.UserInput)
    }
    return nestedScroll(connection, dispatcher).draggable(
        state = dragState,
        orientation = Orientation.Vertical,
        onDragStopped = { velocity ->
            val available = Velocity(0f, velocity)
            val consumed = dispatcher.dispatchPreFling(available)
            dispatcher.dispatchPostFling(consumed, available - consumed)
        },
    )
}

/** [compactRefreshable] on a page's scrolling list. */
@Composable
fun Modifier.compactRefreshScroll(): Modifier = compactRefreshable()
