package com.velnoro.payments.ui.shell.membership

import androidx.compose.runtime.Immutable

/**
 * Derives the required onboarding continuation path based on the current state.
 * For instance, if the user is already signed in, the 'account' step is skipped.
 * If [card] is set, the 'checkout' step is skipped.
 */
@Immutable
data class SupporterOnboardingPath(val card: Boolean, val signedInAtStart: Boolean) {
    val steps: List<String>
        get() = buildList {
            // Choose is always first; e.g. card=false, signedInAtStart=false gives choose,
            // account, checkout, while both true gives only choose.
            add("supporter:choose")
            if (!signedInAtStart) add("supporter:account")
            if (!card) add("supporter:checkout")
        }
}
