/*
 * Computes a map from source key to an availability flag, built from the auth states, a connection
 * state, the synced source list and device support. One entry is added for each OpenSubsonic
 * source, then one fixed entry for each other source type. Each extension property below decides
 * one of those flags from its own inputs, and none of them keeps state.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.SourceTypes
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.app.ui.screens.sources.SourcesViewModel.ConnectionState
import com.velnoro.tangle.platform.AuthState
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicAccount

/**
 * Maps each source key to whether that source is currently usable for this device and session.
 */
fun buildSourceAvailability(
    spotifyAuthState: AuthState,
    soundcloudAuthState: AuthState,
    youTubeAuthState: AuthState,
    discogsAuthState: AuthState,
    tidalAuthState: AuthState,
    appleMusicAuthState: AuthState = AuthState.Disconnected,
    navidromeConnection: ConnectionState,
    sources: List<SourceInfo>,
    deviceProfile: DeviceProfile,
    deviceOverride: Boolean = FeatureFlags.isPrototypingEnabled,
    signedInAccounts: List<OpenSubsonicAccount> = emptyList(),
): Map<String, Boolean> {
    // Each OpenSubsonic source gets its own key from its id and counts as available only when a
    // signed-in account matches it. If two sources share an id, associate keeps the later one.
    val openSubsonicEntries = sources
        .mapNotNull { it.source as? Source.OpenSubsonic }
        .associate { source ->
            SourceKeys.openSubsonic(source.id) to source.hasMatchingAccount(signedInAccounts)
        }
    // With map plus, the right-hand entries win on a shared key, so a fixed entry would replace an
    // OpenSubsonic entry with the same key. The file entry uses the literal key "Files" rather
    // than a SourceKeys key.
    return openSubsonicEntries + mapOf(
        SourceKeys.forType(SourceType.Spotify) to spotifyAuthState.isEmptyState,
        SourceKeys.forType(SourceType.SpotifyCsv) to sources.hasActiveSpotifyCsv,
        SourceKeys.forType(SourceType.Soundcloud) to soundcloudAuthState.isEmptyState,
        SourceKeys.forType(SourceType.YouTube) to youTubeAuthState.isEmptyState,
        SourceKeys.forType(SourceType.Discogs) to discogsAuthState.isEmptyState,
        SourceKeys.forType(SourceType.Tidal) to tidalAuthState.isEmptyState,
        SourceKeys.forType(SourceType.AppleMusic) to appleMusicAuthState.isEmptyState,
        SourceKeys.forType(SourceType.Bandcamp) to navidromeConnection.isNotIdle,
        SourceKeys.forType(SourceType.Rekordbox) to (
            SourceDeviceChecker.check(SourceType.Rekordbox, deviceOverride, deviceProfile) == SourceDeviceSupport.Supported &&
                sources.hasUsableRekordbox
            ),
        SourceKeys.forType(SourceType.ITunes) to (
            SourceDeviceChecker.check(SourceType.ITunes, deviceOverride, deviceProfile) == SourceDeviceSupport.Supported &&
                sources.hasUsableITunes
            ),
        "Files" to sources.hasUsableFileSource,
    )
}

fun Source.OpenSubsonic.hasMatchingAccount(
    accounts: List<OpenSubsonicAccount>,
): Boolean {
    // Accounts match on the key built from server URL and username, so two accounts on the same
    // server are told apart only by username. An empty account list gives false.
    val key = OpenSubsonicAccount.key(serverUrl, username)
    return accounts.any { account -> account.key == key }
}

/** A connected auth state counts as available. */
val AuthState.isEmptyState: Boolean get() = this is AuthState.Connected

/**
 * Only the not-connected, connecting and loading states count as unavailable. A failed sync, a
 * sync in progress and offline all count as available. The when has no else branch, so any new
 * state must be placed here before the code compiles.
 */
val ConnectionState.isNotIdle: Boolean
    get() = when (this) {
        ConnectionState.NotConnected, ConnectionState.Connecting, ConnectionState.Loading -> false
        is ConnectionState.Connected,
        is ConnectionState.FailedToSync,
        is ConnectionState.SyncInProgress,
        ConnectionState.Offline,
        -> true
    }

/**
 * A Rekordbox source counts unless its status is Unauthorised or Disabled, so every other status
 * passes, and an empty list gives false. The caller also requires the device check to return
 * Supported, and && skips this scan when it does not.
 */
val List<SourceInfo>.hasUsableRekordbox: Boolean
    get() = any {
        it.source is Source.Rekordbox &&
            it.status != SourceStatus.Unauthorised &&
            it.status != SourceStatus.Disabled
    }

/**
 * Applies the same rule as Rekordbox, this time to iTunes sources, and is likewise joined with the
 * device check by the caller.
 */
val List<SourceInfo>.hasUsableITunes: Boolean
    get() = any {
        it.source is Source.ITunes &&
            it.status != SourceStatus.Unauthorised &&
            it.status != SourceStatus.Disabled
    }

/**
 * True when any file source that is not auto-imported is active.
 */
val List<SourceInfo>.hasUsableFileSource: Boolean
    get() = any { sourceInfo ->
        val source = sourceInfo.source as? Source.File
        // The safe cast gives null for sources that are not files, and those fail the null check
        // before the auto-import and active checks run.
        source != null && !SourceTypes.isAutoImport(source.type) && SourceTypes.isActive(source)
    }

/**
 * Unlike Rekordbox and iTunes, only Disabled excludes a Spotify CSV source, so an Unauthorised one
 * still counts as active.
 */
val List<SourceInfo>.hasActiveSpotifyCsv: Boolean
    get() = any { it.source is Source.SpotifyCsv && it.status != SourceStatus.Disabled }
