package com.velnoro.playlist.ui.dnd

import com.velnoro.p3.ui.support.supportsHover

/**
 * Reports only whether hover is supported; it does not read DragState.
 */
val isDragging: Boolean
    get() = supportsHover
