package com.velnoro.p3.platform.features

/**
 * The developer options' switches of the feature flags: each keeps its flag's value over the
 * server's for the run, through the flag store ([RemoteFeatureFlags.setEnabled]).
 */
class FeatureOverrides(private val store: RemoteFeatureFlags) {
    fun setSpotifyOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.SPOTIFY, enabled)
    fun setTangleAccountOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.TANGLE_ACCOUNT, enabled)
    fun setInboxOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.INBOX, enabled)
    fun setInboxFediverseOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.INBOX_FEDIVERSE, enabled)
    fun setBandcampSubsonicCollectionOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.BANDCAMP_SUBSONIC_COLLECTION, enabled)
    fun setContentCaptureOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.CONTENT_CAPTURE, enabled)
    fun setSharedPlaylistsOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.SHARED_PLAYLISTS, enabled)
    fun setLocalPermalinkSkipParseOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.LOCAL_PERMALINK_SKIP_PARSE, enabled)
    fun setYoutubeBackgroundPlaybackOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.YOUTUBE_BACKGROUND_PLAYBACK, enabled)
    fun setCombineTrackMatchingOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.COMBINE_TRACK_MATCHING, enabled)
    fun setGhostChangesOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.GHOST_CHANGES, enabled)
    fun setBandcampPurchaseDownloadsOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.BANDCAMP_PURCHASE_DOWNLOADS, enabled)
    fun setBrowserExtensionOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.BROWSER_EXTENSION, enabled)
    fun setRekordboxLiveWriteOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.REKORDBOX_LIVE_WRITE, enabled)
    fun setLiveSyncEverywhereOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.LIVE_SYNC_EVERYWHERE, enabled)
    fun setMultiDeviceHandoffOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.MULTI_DEVICE_HANDOFF, enabled)
    fun setBrowserSessionImportOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.BROWSER_SESSION_IMPORT, enabled)
    fun setBrowserSessionRoamingOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.BROWSER_SESSION_ROAMING, enabled)
    fun setSoundSimilarityOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.SOUND_SIMILARITY, enabled)
    fun setAudioFingerprintsOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.AUDIO_FINGERPRINTS, enabled)
    fun setStorePurchaseDemoOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.STORE_PURCHASE_DEMO, enabled)
    fun setLabelStoreDemoOverride(enabled: Boolean) = store.setEnabled(DevOptionsFlag.LABEL_STORE_DEMO, enabled)

    /** A live-sync platform's own switch, under live sync's flag key for it. */
    fun setLiveSyncPlatformOverride(platform: String, enabled: Boolean) =
        store.setEnabled("live_sync_$platform", enabled)
}
