package com.velnoro.p3.platform.features

/**
 * A feature flag as the developer options popover and Settings → Beta features switch it: its
 * row's [label] and tooltip ([description]), the [channel] it ships in, and whether it is always
 * on ([alwaysOn]: shipped, so its row is locked). [key] is the name the feature-flag server and
 * [FeatureFlags.flags] give it.
 */
enum class DevOptionsFlag(
    val label: String,
    val description: String,
    val channel: ReleaseChannel,
    val alwaysOn: Boolean = false,
) {
    DESIGN_SYSTEM("Design system", "Draw the shell with the design system's components.", ReleaseChannel.Developer),
    DEBUG_FLAVOR("Debug flavor", "Run the web build as its debug flavor.", ReleaseChannel.Developer),
    SPOTIFY("Spotify", "Add Spotify as a platform and sync your Spotify playlists.", ReleaseChannel.Beta),
    TANGLE_ACCOUNT("Tangle account", "Sign in to a Tangle account from Settings.", ReleaseChannel.Developer),
    INBOX("Chorus feed", "Follow artists and labels that publish Chorus feeds.", ReleaseChannel.Beta),
    INBOX_FEDIVERSE("Chorus feed: fediverse accounts", "Also follow fediverse music accounts.", ReleaseChannel.Beta),
    BANDCAMP_SUBSONIC_COLLECTION("Bandcamp through its music-server API", "Connect Bandcamp from the music-server dialog.", ReleaseChannel.Beta),
    SHIPPED_BASELINE("Shipped baseline", "Released; always on.", ReleaseChannel.Released, alwaysOn = true),
    CONTENT_CAPTURE("Capture tracks from links", "Share a link or post to save its tracks to Captured.", ReleaseChannel.Beta),
    SHARED_PLAYLISTS("Shared playlists", "Share a playlist with other accounts and join theirs.", ReleaseChannel.Beta),
    LOCAL_PERMALINK_SKIP_PARSE("Skip parsing local permalinks", "Open a local permalink without parsing it first.", ReleaseChannel.Developer),
    YOUTUBE_BACKGROUND_PLAYBACK("YouTube background playback", "Keep YouTube playing in the background (Android).", ReleaseChannel.Beta),
    COMBINE_TRACK_MATCHING("Find tracks when combining lists", "Combining lists looks for the missing tracks on the other platforms.", ReleaseChannel.Beta),
    GHOST_CHANGES("Don't show again in review", "Hide a change you never want to review again.", ReleaseChannel.Beta),
    SHIPPED_CORE("Shipped core", "Released; always on.", ReleaseChannel.Released, alwaysOn = true),
    SHIPPED_EXTRAS("Shipped extras", "Released; always on.", ReleaseChannel.Released, alwaysOn = true),
    SHIPPED_BEHAVIOR("Shipped behavior", "Released; always on.", ReleaseChannel.Released, alwaysOn = true),
    SHIPPED_DEFAULTS("Shipped defaults", "Released; always on.", ReleaseChannel.Released, alwaysOn = true),
    DEMO_MOCKS("Demo mocks", "The demo's mock data; always on.", ReleaseChannel.Demo, alwaysOn = true),
    ACCOUNT_VAULT("Account vault", "Keep the account's tokens in the system's vault; always on.", ReleaseChannel.Released, alwaysOn = true),
    BANDCAMP_PURCHASE_DOWNLOADS("Bandcamp purchase downloads", "Download the Bandcamp purchases sent from the browser extension.", ReleaseChannel.Beta),
    BROWSER_EXTENSION("Browser extension", "Connect the browser extension from Settings.", ReleaseChannel.Beta),
    REKORDBOX_LIVE_WRITE("Update Rekordbox while it's open", "Rekordbox shows the changes without a restart (macOS).", ReleaseChannel.Beta),
    LIVE_SYNC_EVERYWHERE("Live sync", "Changes move between the library and the platforms by themselves.", ReleaseChannel.Beta),
    MULTI_DEVICE_HANDOFF("Multi-device handoff", "Hand playback over to another device.", ReleaseChannel.Developer),
    BROWSER_SESSION_IMPORT("Browser session import", "Import a platform's sign-in from a browser profile.", ReleaseChannel.Developer),
    BROWSER_SESSION_ROAMING("Browser session roaming", "Carry imported browser sessions to the account's other devices.", ReleaseChannel.Developer),
    SOUND_SIMILARITY("Similar tracks", "See which tracks in the library sound like the selected one.", ReleaseChannel.Beta),
    AUDIO_FINGERPRINTS("Audio fingerprints", "Fingerprint local files to match them across platforms.", ReleaseChannel.Developer),
    STORE_PURCHASE_DEMO("Store purchase demo", "Show the store's purchase flow with demo data.", ReleaseChannel.Demo),
    LABEL_STORE_DEMO("Label store demo", "Show a label's store with demo data.", ReleaseChannel.Demo),
    ;

    val title: String get() = label

    val key: String get() = name.lowercase()
}

/** Where a flag stands on its way out: the developer's, a named release's, beta, released, or the demo's. */
sealed interface ReleaseChannel {
    data object Developer : ReleaseChannel
    data class Release(val version: String) : ReleaseChannel
    data object Beta : ReleaseChannel
    data object Released : ReleaseChannel
    data object Demo : ReleaseChannel
}

/** The flags of one release channel, in their order. */
data class FlagGroup(val channel: ReleaseChannel, val flags: List<DevOptionsFlag>)

object FlagListFilter {
    /** The flags by channel, the channels in the order their first flag comes. */
    fun groupByChannel(flags: List<DevOptionsFlag>): List<FlagGroup> =
        flags.groupBy { it.channel }.map { (channel, members) -> FlagGroup(channel, members) }
}

/** A beta as Settings → Beta features lists it: whether it is on, and whether it applies to this user. */
data class BetaFeature(val flag: DevOptionsFlag, val enabled: Boolean, val applies: Boolean)

/** Where a flag's switch is set: the setting beats the feature-flag server's value. */
interface DevOptionsStore {
    fun setEnabled(flag: DevOptionsFlag, enabled: Boolean)
}
