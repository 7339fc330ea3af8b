package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.platform.auth.AuthState

/**
 * Predicate over [AuthState] that rejects [AuthState.Unauthenticated].
 */
internal class AuthStateCheck {
    /** True while the state is anything other than [AuthState.Unauthenticated]. */
    suspend fun isNotSignedIn(authState: AuthState): Boolean = authState !is AuthState.Unauthenticated
}
