package com.velnoro.app.ui.shell.inbox

/**
 * Tap targets on the details sheet, including the two compare-sheet verbs. Every default ignores
 * the tap.
 */
data class InboxDetailsActions(
    val onPlay: (String) -> Unit = {},
    val onKeep: (String) -> Unit = {},
    val onDismiss: (String) -> Unit = {},
    val onRestore: (String) -> Unit = {},
    val onOpen: (String) -> Unit = {},
    val onShowInLibrary: (String) -> Unit = {},
    val onCompare: (String) -> Unit = {},
    val onSameTrack: (arrivalRef: String, libraryRef: String) -> Unit = { _, _ -> },
    val onDifferentTrack: (arrivalRef: String, libraryRef: String) -> Unit = { _, _ -> },
)
