package com.velnoro.p3.platform.window

typealias ActiveWindowProvider = com.velnoro.p3.platform.windowing.ActiveWindowProvider

/** Reaches the [ActiveWindowProvider] from code that holds no window. */
object WindowHelper {
    val activeWindowProvider: ActiveWindowProvider get() = ActiveWindowProvider
}
