/*
 * Hooks the desktop About menu action to the view model and returns a callback that unregisters
 * it; platforms without About support get a no-op callback.
 */
package com.velnoro.p3.ui.shell.about

import java.awt.Desktop
import java.awt.desktop.AboutEvent

fun registerAboutHandler(viewModel: AboutViewModel): () -> Unit =
    if (Desktop.isDesktopSupported()) {
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler { event -> handleAboutEvent(viewModel, event) }
            // Invoking this lambda resets the About handler to null.
            val clearHandler: () -> Unit = { clearAboutHandler(desktop) }
            clearHandler
        } else {
            ::ignoreUnsupportedAction
        }
    } else {
        ::ignoreAboutHandler
    }

private fun clearAboutHandler(desktop: Desktop) {
    desktop.setAboutHandler(null)
}

private fun ignoreUnsupportedAction() = Unit

private fun ignoreAboutHandler() = Unit

private fun handleAboutEvent(viewModel: AboutViewModel, event: AboutEvent) {
    // The event's contents go unused, so each About request only advances the view model.
    viewModel.loadNextPage()
}
