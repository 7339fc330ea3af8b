package com.velnoro.app.ui.shell.inbox

/** The Follow dialog's callbacks. Every handler defaults to a no-op. */
data class FollowActions(
    val onAddressChange: (String) -> Unit = {},
    /** Look for feeds at the address. */
    val onDetect: () -> Unit = {},
    /** Adopt one of the offered feeds as the address to follow. */
    val onSelectOption: (String) -> Unit = {},
    val onConfirm: () -> Unit = {},
    val onConnectMusicServer: () -> Unit = {},
    /** Open the handle picker, and the picker's own callbacks. */
    val onChooseHandle: () -> Unit = {},
    val onHandleDraftChange: (String) -> Unit = {},
    val onConfirmHandle: () -> Unit = {},
    val onDismiss: () -> Unit = {},
)
