package com.velnoro.p3.ui.shell.settings.actions

/** Account state for the Settings ACCOUNT section. */
sealed interface SettingsAccountState {
    /** Signed in, with identity, avatar and membership details. */
    data class SignedIn(
        val primary: String,
        val secondary: String?,
        val username: String?,
        val avatarName: String?,
        val avatarUrl: String?,
        val membership: AccountMembershipUi,
    ) : SettingsAccountState

    /** Signed out. */
    data object SignedOut : SettingsAccountState

    /** Signup waiting on the emailed confirmation link. */
    data class AwaitingConfirmation(val notice: MembershipNoticeUi) : SettingsAccountState
}
