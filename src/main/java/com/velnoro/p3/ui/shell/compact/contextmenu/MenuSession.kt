package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import kotlin.time.TimeSource

/** State of one context menu session, opened for the container identified by [key]. */
@Stable
internal class MenuSession(
    val key: Any,
    val title: String,
    val layer: GraphicsLayer,
    val bounds: Rect,
    val touchPosition: Offset,
    /** Invoked when the floating preview is tapped. Null: no extra action. */
    val onPreviewTap: (() -> Unit)?,
    clock: TimeSource,
) {
    /** The menu's items, one inner list per group. Null until a menu is written. */
    var groups: List<List<MenuItem>>? by mutableStateOf(null)
    /**
     * Compose state, so reads during composition or drawing update when these change.
     */
    var expanded by mutableStateOf(false)
    var closing by mutableStateOf(false)
    /** Set once the menu is dismissed or an item chosen; the session may stay current while it animates out. */
    var dismissed by mutableStateOf(false)
    /** Set when the preview was tapped: the menu closes into the item it opens. */
    var opening by mutableStateOf(false)
    /** Whether the source row draws again in place, once the preview has shrunk back onto it. */
    var sourceVisible by mutableStateOf(false)
    /**
     * Marked once at construction; elapsed time since opening is measured from this.
     */
    val openedAt = clock.markNow()
    var menuEntered by mutableStateOf(false)
    var anchorOffset by mutableStateOf<Offset?>(null)
    var tapOffset by mutableStateOf<Offset?>(null)

    /** Runs on dismiss; does nothing until replaced. */
    var dismissAction: () -> Unit = {}
    /**
     * Plain list, not snapshot state, so changes to it trigger no recomposition.
     */
    val callbacks = mutableListOf<() -> Unit>()
}
