package com.velnoro.playlist.ui.dnd

import androidx.compose.ui.geometry.Offset

/**
 * Holds the root's position in the window so local pointer positions can be mapped to window coordinates.
 */
class DragOrigin {
    /**
     * Zero until the first layout pass, so early events map as if the root sat at the window
     * origin.
     */
    var offset: Offset = Offset.Zero
}
