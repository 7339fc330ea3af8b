package com.velnoro.app.ui.shell.settings

/** State for the Browser extension settings section. */
data class BrowserExtensionUiState(
    val browsers: List<ConnectedBrowser>? = null,
    val loadFailed: Boolean = false,
    val connecting: Boolean = false,
    /** The code being entered for approval. */
    val code: String = "",
    val approving: Boolean = false,
    val notice: BrowserExtensionNotice? = null,
)
