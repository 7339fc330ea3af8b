/*
 * Adapts DesktopPlayOnAppIds.app into a plain (Int) -> String function object.
 */
package com.velnoro.app.ui.shell.player

private class AppIdFunction(private val receiver: DesktopPlayOnAppIds) : (Int) -> String {
    override fun invoke(index: Int): String = receiver.app(index)
}
