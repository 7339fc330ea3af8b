package com.velnoro.app.ui.shell.settings

/**
 * The outcome of the last connect or code attempt, shown to the user.
 */
data class BrowserExtensionNotice(
    /** The message in plain language. */
    val text: String,
    /** `true` when the notice reports a failure. */
    val isError: Boolean,
)
