package com.velnoro.app.ui.shell.settings

/**
 * Optional body of the source-connect panel: nothing, an inline Bandcamp
 * username field, or a Rekordbox library path picker.
 */
sealed interface SourceConnectState {
    data object None : SourceConnectState
    /**
     * Username is held by the caller; the panel only reports edits through onUsernameChange.
     */
    data class Bandcamp(
        val username: String,
        val onUsernameChange: (String) -> Unit,
    ) : SourceConnectState
    /**
     * isPlaceholder marks libraryPath as hint text rather than a chosen path, so the field can
     * style it differently.
     */
    data class RekordboxPath(
        val libraryPath: String,
        val isPlaceholder: Boolean,
        val onPickLibraryPathClick: () -> Unit,
    ) : SourceConnectState
}
