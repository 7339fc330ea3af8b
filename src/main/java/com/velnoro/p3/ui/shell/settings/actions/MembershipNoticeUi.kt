package com.velnoro.p3.ui.shell.settings.actions

/**
 * Informational notice for non-active membership states. [title]/[body] are the
 * short status line and the explanation; [detail] is optional extra text.
 * [actionLabel] labels the notice's action; [actionLoading] marks it as in progress.
 */
data class MembershipNoticeUi(
    val title: String,
    val body: String,
    val detail: String? = null,
    val actionLabel: String,
    val actionLoading: Boolean = false,
)
