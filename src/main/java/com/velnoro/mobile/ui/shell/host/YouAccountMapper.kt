package com.velnoro.mobile.ui.shell.host

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.app.ui.shell.compact.library.CompactYouUiModel

// Mapping from account facts to the compact "You" sheet.

/**
 * Build [CompactYouAccount] from auth facts. [tier] is the paid signal; when
 * absent it falls back to the session's tier. Anything but an active session
 * maps to the signed-out default.
 */
fun toAccount(authState: AuthState, tier: UserTier?): CompactYouAccount {
    // Any other auth state, including a session still being established, yields the all-default
    // signed-out account.
    val active = authState as? AuthState.ActiveSession ?: return CompactYouAccount()
    // A non-null tier always wins, even over a session tier of PAID.
    val resolvedTier = tier ?: active.tier
    return CompactYouAccount(
        signedIn = true,
        displayName = active.displayName,
        username = active.username,
        email = active.email,
        avatarUrl = active.avatarUrl,
        supporter = resolvedTier == UserTier.PAID,
    )
}

/**
 * First letter of the best available identity string, uppercased, or null
 * when no usable string exists (signed out, or signed-in with all of
 * displayName/username/email null or blank).
 */
fun avatarInitial(account: CompactYouAccount): String? {
    if (!account.signedIn) return null
    val source = listOfNotNull(
        account.displayName,
        account.username,
        account.email,
    ).firstOrNull { it.isNotBlank() } ?: return null
    // Blank strings were filtered out above, so trimming leaves at least one character and first()
    // cannot throw; "  ada" gives "A".
    return source.trim().first().uppercaseChar().toString()
}

/**
 * Texts for the compact You sheet from [account], the cloud backup switch and
 * the app [version].
 */
internal fun buildSheetState(
    account: CompactYouAccount,
    backupEnabled: Boolean,
    version: String,
): CompactYouUiModel {
    val email = account.email?.takeIf { it.isNotBlank() }
    val name = account.displayName?.takeIf { it.isNotBlank() }
        ?: account.username?.takeIf { it.isNotBlank() }
    // A signed-in account with no usable name or username still gets the generic title.
    val sheetTitle = if (account.signedIn) name ?: "You" else "You"
    val subtitle = if (!account.signedIn) {
        "Not signed in"
    } else {
        // A blank email falls back to the username, e.g. "Supporter · ada"; with neither part the
        // text is "Signed in".
        listOfNotNull(
            if (account.supporter) "Supporter" else null,
            email ?: account.username,
        ).joinToString(" · ").ifEmpty { "Signed in" }
    }
    // Order matters: sign-in is checked before membership, so signed-out users never see the paid
    // prompt, and backupEnabled only counts for supporters.
    val backup = when {
        !account.signedIn -> "Tangle cloud · sign in to back up"
        !account.supporter -> "Tangle cloud · with a paid account"
        backupEnabled -> "Tangle cloud · on"
        else -> "Tangle cloud · off"
    }
    return CompactYouUiModel(
        title = sheetTitle,
        subtitle = subtitle,
        backupStatus = backup,
        supportSubtitle = if (account.supporter) "You’re a supporter, thank you" else "Membership and support",
        aboutSubtitle = "Version $version",
        signedIn = account.signedIn,
    )
}
