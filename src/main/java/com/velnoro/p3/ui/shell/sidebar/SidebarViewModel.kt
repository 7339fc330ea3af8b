/*
 * Pairs the six platform auth flows into two triples, folds them into a private bundle, then joins
 * that bundle with the connection state, stored sources and signed-in accounts in one four-way
 * combine. The result is shared as a hot StateFlow in the supplied scope and exposed read-only.
 * Its value stays an empty map until every upstream flow has emitted at least once.
 */
package com.velnoro.p3.ui.shell.sidebar

import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuth
import com.velnoro.p3.platform.discogs.auth.DiscogsClientProvider
import com.velnoro.p3.platform.opensubsonic.SignedInAccountsMonitor
import com.velnoro.p3.platform.soundcloud.auth.SoundcloudAuthManager
import com.velnoro.p3.platform.spotify.api.SpotifyAuth
import com.velnoro.p3.platform.tidal.auth.TidalAuthRepository
import com.velnoro.p3.platform.youtube.api.YouTubeAuth
import com.velnoro.app.ui.screens.sources.SourcesViewModel
import com.velnoro.app.ui.shell.settings.buildSourceAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Builds the sidebar's source-availability map from each platform's auth state,
 * the sources screen's connection, the stored sources and the signed-in
 * OpenSubsonic accounts, combined via [buildSourceAvailability].
 */
class SidebarViewModel(
    spotify: SpotifyAuth,
    soundcloud: SoundcloudAuthManager,
    youTube: YouTubeAuth,
    discogs: DiscogsClientProvider,
    tidal: TidalAuthRepository,
    appleMusic: AppleMusicAuth,
    sourcesViewModel: SourcesViewModel,
    sourceRepository: SourceRepository,
    scope: CoroutineScope,
    signedInAccountsMonitor: SignedInAccountsMonitor?,
) {
    /**
     * The typed combine overloads take at most five flows, so the six auth flows are split into
     * two groups of three. Nothing is emitted until each of the six has produced a value, and any
     * later change in one of them re-emits the whole bundle.
     */
    private val authBundles: Flow<OAuthAuthBundle> =
        combine(
            combine(
                spotify.authState,
                soundcloud.authState,
                youTube.authState,
            ) { spotifyState, soundcloudState, youTubeState ->
                Triple(spotifyState, soundcloudState, youTubeState)
            },
            combine(
                discogs.authState,
                tidal.authState,
                appleMusic.authState,
            ) { discogsState, tidalState, appleMusicState ->
                Triple(discogsState, tidalState, appleMusicState)
            },
        ) { primary, secondary ->
            OAuthAuthBundle(
                spotify = primary.first,
                soundcloud = primary.second,
                youTube = primary.third,
                discogs = secondary.first,
                tidal = secondary.second,
                appleMusic = secondary.third,
            )
        }

    /**
     * A null monitor is replaced by a single empty list, so the combine is not left waiting on a
     * flow that never emits. DeviceProfile.current() is read on each recompute rather than
     * observed, so a profile change alone never triggers a new map. Eagerly starts collecting at
     * once and keeps collecting for the life of the scope.
     */
    private val sidebarState: StateFlow<Map<String, Boolean>> =
        combine(
            authBundles,
            sourcesViewModel.state.map { it.connectionState },
            sourceRepository.observeAll(),
            signedInAccountsMonitor?.accounts ?: flowOf(emptyList()),
        ) { oauth, connection, sources, signedInAccounts ->
            buildSourceAvailability(
                spotifyAuthState = oauth.spotify,
                soundcloudAuthState = oauth.soundcloud,
                youTubeAuthState = oauth.youTube,
                discogsAuthState = oauth.discogs,
                tidalAuthState = oauth.tidal,
                appleMusicAuthState = oauth.appleMusic,
                navidromeConnection = connection,
                sources = sources,
                deviceProfile = DeviceProfile.current(),
                signedInAccounts = signedInAccounts,
            )
        }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * Named fields let the outer combine pass all six states to buildSourceAvailability without
     * positional Triple access.
     */
    private data class OAuthAuthBundle(
        val spotify: AuthState,
        val soundcloud: AuthState,
        val youTube: AuthState,
        val discogs: AuthState,
        val tidal: AuthState,
        val appleMusic: AuthState,
    )

    /**
     * Each call returns the same instance, so all callers share one upstream collection.
     */
    fun getSidebarState(): StateFlow<Map<String, Boolean>> = sidebarState
}
