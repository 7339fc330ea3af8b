package com.velnoro.app.ui.shell.settings

/** What a connected source's status card names it by: its account, or the file it was imported from. */
enum class SourceOverviewStatusCardIdentityKind {
    Account,
    File,
}
