/*
 * Receives a flow of nullable rectangles and, once a key, stored bounds and a rectangle are all
 * present, registers a drop area with PlaylistReorderDropRegistry under that key.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.ui.geometry.Rect
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import kotlinx.coroutines.flow.FlowCollector

internal class DropRectCollector(
  private val key: String?,
  private val bounds: BoundsState,
) : FlowCollector<Rect?> {
  override suspend fun emit(value: Rect?) {
    val targetKey = key ?: return
    val boundsRect = bounds.bounds ?: return
    val dropRect = value ?: return

    // The area spans the bounds' width, from their bottom edge down to the emitted rectangle's
    // bottom; for example, bottom 200 against 150 gives zero height.
    PlaylistReorderDropRegistry.updateBounds(
      targetKey,
      Rect(boundsRect.left, boundsRect.bottom, boundsRect.right, dropRect.bottom.coerceAtLeast(boundsRect.bottom)),
    )
  }
}
