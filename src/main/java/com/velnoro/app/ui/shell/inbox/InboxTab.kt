package com.velnoro.app.ui.shell.inbox

/** The inbox's tabs: what arrived, what was kept, what was dismissed. */
enum class InboxTab(val label: String) {
    New("New"),
    Kept("Kept"),
    Dismissed("Dismissed"),
}

/** Where an inbox row stands, for the user and against the library. */
enum class InboxRowStatus { New, MightBeYours, AlreadyYours, Kept, Dismissed }

/** A publisher's answer refusing a follow. */
enum class FollowRefusal { Declined, Blocked }
