package com.velnoro.p3.ui.shell.settings.actions

/** Membership state for the non-active account states. */
sealed interface MembershipStatus {
    /** Membership ended. */
    data class Ended(val notice: MembershipNoticeUi) : MembershipStatus

    /** Membership unavailable. */
    data class Unavailable(val notice: MembershipNoticeUi) : MembershipStatus
}
