package com.velnoro.p3.ui.components.flowfield.render

/** Hears the renderer's frames: when one starts and ends, and how many stars it drew. */
interface FrameListener {
    fun onFrameStart() {}

    fun onFrameEnd() {}

    fun onStarsDrawn(count: Int) {}
}

/** The view's clock, in nanoseconds since the view started; the renderer reports its frames to it. */
fun interface AnimationClock : FrameListener {
    fun nanoTime(): Long
}
