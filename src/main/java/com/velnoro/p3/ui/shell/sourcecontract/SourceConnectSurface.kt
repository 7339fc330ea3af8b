package com.velnoro.p3.ui.shell.sourcecontract

/** Where a source's Connect action takes the user: the browser, a sheet in the app, or the system's prompt. */
enum class SourceConnectSurface {
    Browser,
    InAppSheet,
    SystemPrompt,
}
