package com.velnoro.p3.ui.components.flowfield

class FlowFieldCallbacks {
    private var onPlayingChanged: ((Boolean) -> Unit)? = null
    private var onReady: (() -> Unit)? = null

    /**
     * Replaces any listeners set before; only one pair is held at a time.
     */
    fun setListeners(onPlayingChanged: (Boolean) -> Unit, onReady: () -> Unit) {
        this.onPlayingChanged = onPlayingChanged
        this.onReady = onReady
    }

    /**
     * After this, notify calls do nothing until listeners are set again.
     */
    fun clearListeners() {
        onPlayingChanged = null
        onReady = null
    }

    /** The zoom buttons' names for the notifications: playing and paused zoom in and out, ready fits the map. */
    fun zoomIn() = notifyPlaying()

    fun zoomOut() = notifyPaused()

    fun fit() = notifyReady()

    fun notifyReady() {
        onReady?.invoke()
    }

    fun notifyPlaying() {
        // Playing and paused share one callback, told apart by the Boolean.
        onPlayingChanged?.invoke(true)
    }

    fun notifyPaused() {
        onPlayingChanged?.invoke(false)
    }
}
