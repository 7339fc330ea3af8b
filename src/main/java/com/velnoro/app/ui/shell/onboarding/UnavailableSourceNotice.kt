package com.velnoro.app.ui.shell.onboarding

/**
 * Inline "not available" notice for a source option.
 */
data class UnavailableSourceNotice(
    val title: String,
    val message: String,
)
