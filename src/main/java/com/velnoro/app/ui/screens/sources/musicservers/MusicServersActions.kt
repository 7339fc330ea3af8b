/*
 * Groups the screen's callbacks; all but onConnect receive the target row, and onOwnsLibraryChange
 * also gets the new value.
 */
package com.velnoro.app.ui.screens.sources.musicservers

data class MusicServersActions(
    val onConnect: () -> Unit,
    val onSyncNow: (MusicServerRow) -> Unit,
    val onToggleSettings: (MusicServerRow) -> Unit,
    val onOwnsLibraryChange: (MusicServerRow, Boolean) -> Unit,
    val onDisconnect: (MusicServerRow) -> Unit,
    val onSignInAgain: (MusicServerRow) -> Unit,
    val onAddUploads: (MusicServerRow) -> Unit,
)
