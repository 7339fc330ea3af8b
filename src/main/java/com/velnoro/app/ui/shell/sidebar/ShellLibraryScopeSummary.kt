/*
 * Holds one library scope's text; countLabel defaults to null.
 */
package com.velnoro.app.ui.shell.sidebar

data class ShellLibraryScopeSummary(
    val itemId: String,
    val title: String,
    val description: String,
    val countLabel: String? = null
)
