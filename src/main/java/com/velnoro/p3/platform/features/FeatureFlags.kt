package com.velnoro.p3.platform.features

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The program's feature flags, as the feature-flag server and the developer's overrides set them.
 * The switches of a development run are read from system properties: tangle.development,
 * tangle.debug and tangle.prototyping.
 */
interface FeatureFlags {
    /** Every flag by its key. */
    val flags: StateFlow<Map<String, Boolean>>

    val advancedSettingsEnabled: StateFlow<Boolean>
    val syncAvailable: StateFlow<Boolean>
    val syncEnabled: StateFlow<Boolean>
    val browserSessionsEnabled: StateFlow<Boolean>
    val membershipEnabled: StateFlow<Boolean>
    val experimentalSourcesEnabled: StateFlow<Boolean>
    val debugMenuEnabled: StateFlow<Boolean>
    val spotifyEnabled: StateFlow<Boolean>
    val tangleAccountEnabled: StateFlow<Boolean>
    val inboxEnabled: StateFlow<Boolean>
    val inboxFediverseEnabled: StateFlow<Boolean>
    val bandcampSubsonicCollectionEnabled: StateFlow<Boolean>
    val contentCaptureEnabled: StateFlow<Boolean>
    val sharedPlaylistsEnabled: StateFlow<Boolean>
    val localPermalinkSkipParseEnabled: StateFlow<Boolean>
    val youtubeBackgroundPlaybackEnabled: StateFlow<Boolean>
    val combineTrackMatchingEnabled: StateFlow<Boolean>
    val ghostChangesEnabled: StateFlow<Boolean>
    val bandcampPurchaseDownloadsEnabled: StateFlow<Boolean>
    val browserExtensionEnabled: StateFlow<Boolean>
    val rekordboxLiveWriteEnabled: StateFlow<Boolean>
    val liveSyncEverywhereEnabled: StateFlow<Boolean>
    val multiDeviceHandoffEnabled: StateFlow<Boolean>
    val browserSessionImportEnabled: StateFlow<Boolean>
    val browserSessionRoamingEnabled: StateFlow<Boolean>
    val soundSimilarityEnabled: StateFlow<Boolean>
    val audioFingerprintsEnabled: StateFlow<Boolean>
    val storePurchaseDemoEnabled: StateFlow<Boolean>
    val labelStoreDemoEnabled: StateFlow<Boolean>

    /** The library map's labels follow the focused region (the map's focusLabels). */
    val graphLabelFocus: StateFlow<Boolean>

    fun liveSyncPlatformEnabled(platform: String): StateFlow<Boolean>
    fun playbackEnabledFlow(): Flow<Boolean>
    fun fullAccessEnabled(): StateFlow<Boolean>
    fun fullAccessOptionEnabled(): StateFlow<Boolean>
    fun purchaseDownloadsEnabled(): StateFlow<Boolean>
    fun isConnectivityEnabled(): Boolean

    /** Whether the music servers' page marks the accounts the user is signed in to. */
    fun signedInAccountsEnabled(): StateFlow<Boolean>

    /** Bandcamp purchases reached through a music server (bandcampSubsonicCollectionEnabled). */
    fun bandcampEnabled(): StateFlow<Boolean> = bandcampSubsonicCollectionEnabled

    /** Asks the feature-flag server for the flags again. */
    suspend fun refresh()

    companion object {
        /** The key of the change review's toolbar. */
        const val CHANGE_REVIEW = "change_review"

        /** A development run: tools that users never see are allowed. */
        val development: Boolean get() = System.getProperty("tangle.development").toBoolean()

        val isPrototypingEnabled: Boolean get() = System.getProperty("tangle.prototyping").toBoolean()

        fun isDebug(): Boolean = development || System.getProperty("tangle.debug").toBoolean()

        fun isDebugLoggingEnabled(): Boolean = isDebug()
    }
}
