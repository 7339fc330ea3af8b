package com.velnoro.tangle.platform

/** Where the sign-in to one music service stands. */
sealed interface AuthState {
    /** A stored sign-in; an expired one is not [isValid]. */
    sealed interface Session : AuthState {
        val isValid: Boolean
    }

    data object Disconnected : AuthState

    /** Signed in: the service's library can be read. */
    data object Connected : Session {
        override val isValid: Boolean get() = true
    }

    /** The service granted access to the account [alias]; [ready] once its library can be read. */
    data class Authorized(val alias: String?, val ready: Boolean) : Session {
        override val isValid: Boolean get() = ready
    }

    /** A sign-in is under way in the browser. */
    data object Waiting : AuthState

    /** The stored sign-in expired; the user signs in again in the browser. */
    data object AuthExpired : Session {
        override val isValid: Boolean get() = false
    }

    /** The last sign-in failed, saying why in [message]. */
    data class Error(val message: String?) : AuthState
}

typealias Connected = AuthState.Connected

/** The sources pages read a service's connection under this name. */
typealias PlatformConnectionState = AuthState

/** How a sign-in with credentials ended; [message] says why it failed. */
data class AuthResult(val isConnected: Boolean, val message: String? = null) {
    @JvmName("connected")
    fun isConnected(): Boolean = isConnected
}
