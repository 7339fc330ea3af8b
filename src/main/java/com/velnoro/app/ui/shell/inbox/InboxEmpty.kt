package com.velnoro.app.ui.shell.inbox

/** Empty-state prose. */
data class InboxEmpty(val title: String, val body: String, val offersFollow: Boolean)
