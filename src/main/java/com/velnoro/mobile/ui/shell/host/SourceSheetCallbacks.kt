package com.velnoro.mobile.ui.shell.host

import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Callbacks for the source sheet: reconnecting or configuring a source,
 * resolving duplicates, undoing pending deletions, creations and renames,
 * opening a list and reviewing matches.
 */
class SourceSheetCallbacks(
    val onReconnect: (SourceKind) -> Unit = {},
    val onOpenSourceSettings: ((SourceKind) -> Unit)? = null,
    val onOpenResolveDuplicates: () -> Unit = {},
    val onUndoPendingDeletion: (String) -> Unit = {},
    val onUndoPendingCreation: (String) -> Unit = {},
    val onUndoPendingRename: (String) -> Unit = {},
    val onOpenList: (String) -> Unit = {},
    val onReviewMatches: (() -> Unit)? = null,
)
