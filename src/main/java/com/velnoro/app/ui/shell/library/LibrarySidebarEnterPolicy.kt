package com.velnoro.app.ui.shell.library

/** Whether new sidebar roots animate in or appear at once. */
enum class LibrarySidebarEnterPolicy {
    AnimateNewRoots,
    Instant,
}
