/*
 * Maps a username claim result to the text shown under the input; null means the claim succeeded
 * and no error appears.
 */
package com.velnoro.app.ui.auth

import com.velnoro.p3.platform.auth.UsernameResult

internal fun usernameErrorMessage(result: UsernameResult): String? = when (result) {
    is UsernameResult.UsernameAvailable -> null
    UsernameResult.UsernameInvalid -> "3–24 letters, numbers, _ or . — nothing fancy."
    UsernameResult.UsernameTaken -> "Someone got there first. Try another."
    UsernameResult.UsernameChangeLimitReached -> "You already used your one change. It's yours forever."
    UsernameResult.UsernameSaveFailed -> "Couldn't save that. Try again."
}
