package com.velnoro.p3.ui.shell.settings.actions

/** Membership status shown with the account. */
data class AccountMembershipUi(
    /** Short status text. */
    val status: String,
    /** Optional secondary line. */
    val detail: String? = null,
) {
    /**
     * A null detail is dropped, so only the status shows, with no trailing separator.
     */
    val summary: String get() = listOfNotNull(status, detail).joinToString(" · ")
}
