package com.velnoro.app.ui.auth

import com.velnoro.p3.api.auth.UsernameRules

/** State of the username-claim step. */
data class UsernameClaimState(
    val input : String  = "",
    val error  : String?       = null,
    val isSaving: Boolean        = false,
    val claimed: String?       = null,
) {
    /**
     * Whether no save is running or done and the normalized [input] is
     * non-empty and differs from [next].
     */
    fun isClaimableAs(next: String?): Boolean {
        // Normalizing before the checks means the comparison with next ignores whatever
        // differences normalize removes.
        val normalized = UsernameRules.normalize(input)
        return !isSaving &&
            claimed == null &&
            normalized.isNotEmpty() &&
            normalized != next
    }
}
