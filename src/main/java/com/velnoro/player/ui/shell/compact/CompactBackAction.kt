package com.velnoro.player.ui.shell.compact

/** What a back press does in the compact shell, as [resolveBackAction] picks it. */
enum class CompactBackAction {
    CloseSheet, CloseQueue, ClosePlayer, ExitSelectionMode, ReturnFromSearch, ReturnToOrigin,
    SettingsBackToList, PopStack, GoToLibrary, LeaveApp,
}
