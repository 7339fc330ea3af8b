/*
 * Wraps a library-launch callback and its state flag into a no-argument function, delegating both
 * to launchLibrary on each call.
 */
package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.MutableState

class LibraryLaunchAction(
    private val action: () -> Unit,
    private val flag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        launchLibrary(action, flag)
    }
}
