package com.velnoro.app.ui.screens.sources.musicservers

/** The add-music-server flow's callbacks. */
data class MusicServerConnectActions(
    val onAddressChange: (String) -> Unit,
    val onContinue: () -> Unit,
    val onBack: () -> Unit,
    val onUsernameChange: (String) -> Unit,
    val onTokenChange: (String) -> Unit,
    val onOwnsLibraryChange: (Boolean) -> Unit,
    val onConnect: (String) -> Unit,
    val onCancel: () -> Unit,
    val onOpenBandcamp: () -> Unit,
    val onAddAnotherAccount: () -> Unit,
    val onOpenExisting: (String) -> Unit,
)
