package com.velnoro.playlist.ui.dnd

import com.velnoro.p3.ui.support.supportsHover

/**
 * Reports whether hover is supported.
 */
val hoverSupported: Boolean
    get() = supportsHover
