package com.velnoro.p3.ui.shell.compact.refresh

/** One pull-refresh snackbar: text and at most one action. */
data class PullRefreshMessage(
    val text: String,
    val action: PullRefreshMessageAction? = null,
)
