package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.MutableState

/**
 * Opens the Library once: [launching] is set while it opens, so a second click on the button does
 * nothing.
 */
fun launchLibrary(action: () -> Unit, launching: MutableState<Boolean>) {
    if (launching.value) return
    launching.value = true
    action()
}
