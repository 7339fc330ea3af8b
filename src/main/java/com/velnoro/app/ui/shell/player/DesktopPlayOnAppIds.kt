/*
 * Builds string ids by appending an index to a fixed prefix; for example, index 3 gives
 * desktop-play-on-app-3.
 */
package com.velnoro.app.ui.shell.player

object DesktopPlayOnAppIds {
    fun app(index: Int): String = "desktop-play-on-app-$index"
}
