package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The settings dialog as its pages reach it: a page that opens a dialog of its own registers,
 * under its key, how Back closes that dialog, so Esc closes it before the settings dialog.
 */
class SettingsHost {
    private val backHandlers = mutableStateMapOf<String, () -> Unit>()

    fun setBackHandler(key: String, handler: (() -> Unit)?) {
        if (handler == null) backHandlers.remove(key) else backHandlers[key] = handler
    }

    /** Runs a page's back handler; false when no page has one, so Back closes the dialog. */
    fun handleBack(): Boolean = backHandlers.values.lastOrNull()?.let { it(); true } ?: false
}

val LocalSettingsHost = staticCompositionLocalOf { SettingsHost() }
