package com.velnoro.app.ui.shell.library

/** What the library table shows when it has no rows to show; [zeroStateFor] picks it. */
enum class LibraryTableZeroState {
    Loading,
    Error,
    NoResults,
    EmptyList,
}
