package com.velnoro.p3.platform.flags

import com.velnoro.tangle.platform.OperatingSystem

/**
 * Whether this computer meets the desktop software requirements of the DJ and music-program
 * library sources (Rekordbox, iTunes): those programs run on macOS and Windows only, so elsewhere
 * their libraries stay read-only.
 */
object TangleFeatureSwitch {
    fun isTrue(): Boolean = OperatingSystem.current().let { it == OperatingSystem.MACOS || it == OperatingSystem.WINDOWS }
}
