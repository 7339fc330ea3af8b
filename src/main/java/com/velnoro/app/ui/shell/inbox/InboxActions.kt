package com.velnoro.app.ui.shell.inbox

/** The Inbox screen's user-intent callbacks, bundled for composable plumbing (defaults
 *  are no-ops). */
data class InboxActions(
    val onSelectTab: (InboxTab) -> Unit = {},
    val onPlay: (String) -> Unit = {},
    val onKeep: (String) -> Unit = {},
    val onDismiss: (String) -> Unit = {},
    val onRestore: (String) -> Unit = {},
    val onOpen: (String) -> Unit = {},
    val onShowInLibrary: (String) -> Unit = {},
    val onRowClick: (id: String, inLibrary: Boolean, dismissed: Boolean) -> Unit = { _, _, _ -> },
    val onKeepSelected: () -> Unit = {},
    val onDismissSelected: () -> Unit = {},
    val onRestoreSelected: () -> Unit = {},
    val onFollow: () -> Unit = {},
    val onFollowing: () -> Unit = {},
)
