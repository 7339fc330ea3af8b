/*
 * Stand-in for a music service's sign-in (OAuth in the browser), which is not rebuilt here: a
 * service counts as signed in only while it holds an access token, given by a test (signIn) or by
 * the setting "<service>.token" (a system property), which stands for what the browser would
 * return: the program's sign-in (connect, refresh) takes it, so the connect that a page starts
 * ends signed in and the page's sync follows. Without a token a sign-in ends with an error saying
 * it can't be done here. The service's own API is the program's code (ServiceApi). Where the
 * program hands it the settings' file ([keepIn]), the token is kept there, as a sign-in keeps its
 * session: a service signed in at an earlier run is signed in again at the next start.
 */
package com.velnoro.p3.platform.oauth

import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.tangle.platform.AuthState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

open class ServiceAuth(val service: String) {
    @Volatile
    private var heldToken: String? = null
        set(value) {
            field = value
            kept?.set("${service}_token", value)
        }

    private var kept: PreferenceFile? = null

    /** Keeps the token in [file] from now on, and signs in with a token kept there from an earlier run. */
    fun keepIn(file: PreferenceFile) {
        kept = file
        file["${service}_token"]?.let(::signIn)
    }

    private val state = MutableStateFlow<AuthState>(AuthState.Disconnected)

    private fun settingToken(): String? = System.getProperty("$service.token")?.takeIf { it.isNotBlank() }

    /** Where the sign-in stands; the callers read it under several names. */
    val authState: StateFlow<AuthState> = state.asStateFlow()

    fun authState(): StateFlow<AuthState> = authState

    fun connectionState(): StateFlow<AuthState> = authState

    /** The access token the service's API is called with; null while signed out. */
    val token: String? get() = heldToken

    fun signIn(token: String) {
        heldToken = token
        state.value = AuthState.Connected
    }

    /** Starts the browser sign-in: signed in when a token is held, else the error that it can't be done here. */
    suspend fun connect() {
        heldToken = heldToken ?: settingToken()
        state.value = if (heldToken != null) AuthState.Connected else AuthState.Error("Signing in to $service in the browser isn't available here")
    }

    /** Reads the sign-in again. */
    suspend fun refresh() {
        heldToken = heldToken ?: settingToken()
        state.value = if (heldToken != null) AuthState.Connected else AuthState.Disconnected
    }

    suspend fun signOut() {
        heldToken = null
        state.value = AuthState.Disconnected
    }
}
