package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.toSize

/**
 * Connects a container to its context menu.
 *
 * `previewModifier` tracks the container's window bounds and records its content into [layer]; `contentModifier` goes on everything else.
 * While the menu is open for [key], neither modifier draws. Anchors passed in are container-local and are moved into window coordinates
 * through the container's bounds.
 */
@Stable
internal class MenuPreview(
    private val key: Any,
    private val layer: GraphicsLayer,
    private val controller: ContextMenuState,
) {
    private var bounds = Rect.Zero

    val previewModifier: Modifier =
        Modifier
            .onGloballyPositioned { coordinates ->
                val size = coordinates.size.toSize()
                // Window position of the center minus half the size gives the top-left in window
                // coordinates.
                bounds = Rect(
                    offset = coordinates.localToWindow(Offset(size.width / 2, size.height / 2)) -
                        Offset(size.width / 2, size.height / 2),
                    size = size,
                )
            }
            .drawWithContent { drawPreview(this) }

    val contentModifier: Modifier =
        Modifier.drawWithContent { drawContentIfVisible(this) }

    /** Opens the menu for this container, anchored at [anchor] (container-local) or, without one,
     *  at the container's center. */
    fun openMenu(title: String, anchor: Offset?, cancelAction: (() -> Unit)?) {
        // Anchor is container-local; adding the top-left moves it into window coordinates. Bounds
        // are whatever the last layout pass recorded, Rect.Zero before any.
        val tile = if (anchor != null) bounds.topLeft + anchor else bounds.center
        controller.show(key, title, layer, bounds, tile, cancelAction)
    }

    /** Passes the container-local [anchor], in window coordinates, to the controller. */
    fun openAt(anchor: Offset) {
        controller.updateOffset(key, bounds.topLeft + anchor)
    }

    /** Passes the container-local [anchor], in window coordinates, to the controller as the point
     *  where the press lifted. */
    fun releaseAt(anchor: Offset) {
        controller.setAnchorOffset(key, bounds.topLeft + anchor)
    }

    private fun drawContentOnly(contentDrawScope: ContentDrawScope, drawScope: DrawScope) {
        return contentDrawScope.drawContent()
    }

    private fun drawPreview(contentDrawScope: ContentDrawScope) {
        // Re-record on every draw so the layer always holds the current content.
        with(contentDrawScope) {
            // Recording happens even while the menu is open, so the layer keeps the live content
            // for the floating preview.
            layer.record { drawContentOnly(contentDrawScope, this) }
        }
        // Only draws in place when the menu is not open for this key, so the container disappears
        // while its preview floats.
        if (!controller.isOpenFor(key)) contentDrawScope.drawLayer(layer)
    }

    private fun drawContentIfVisible(contentDrawScope: ContentDrawScope) {
        // Hides the rest of the container's content while its menu is open, matching the preview.
        if (!controller.isOpenFor(key)) contentDrawScope.drawContent()
    }
}
