package com.velnoro.tangle.platform

import arrow.core.Either
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The full-access sign-in to Bandcamp: a fan account's username and password. */
interface DevicePlatform {
    fun authState(): StateFlow<BandcampAuthState>

    fun currentAuthState(): BandcampAuthState

    suspend fun connect(username: String, password: String): Either<BandcampFullAccessConnectError, BandcampAuthState.Connected>

    fun signOut()
}

/**
 * Stand-in for Bandcamp's sign-in, an outside service that is not rebuilt here: nobody is signed
 * in, and a sign-in answers that the service is unavailable.
 */
class BandcampSignInStandIn : DevicePlatform {
    private val state = MutableStateFlow<BandcampAuthState>(BandcampAuthState.Disconnected)

    override fun authState(): StateFlow<BandcampAuthState> = state.asStateFlow()

    override fun currentAuthState(): BandcampAuthState = state.value

    override suspend fun connect(username: String, password: String): Either<BandcampFullAccessConnectError, BandcampAuthState.Connected> =
        Either.Left(BandcampFullAccessConnectError.Unavailable)

    override fun signOut() {
        state.value = BandcampAuthState.Disconnected
    }
}
