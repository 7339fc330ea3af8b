/*
 * Makes the same launchLibrary call as LibraryLaunchAction with the callback and flag it holds,
 * but as a separate function type.
 */
package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.MutableState

class LibraryLaunchAlternateAction(
    private val action: () -> Unit,
    private val flag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        launchLibrary(action, flag)
    }
}
