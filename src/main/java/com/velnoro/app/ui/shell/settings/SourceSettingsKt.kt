/*
 * Maps between settings destinations, their page headers, domain Source values, SourceType values
 * and free-form source names. toSettingsPage gives each destination its header text and layout
 * flags. toDestination leads from a Source to its settings page. destinationForName does the same
 * for a name, first reducing it to a SourceKind and then passing that to destinationForKind.
 * toSourceType goes from a music-source page back to its SourceType. A null result means there is
 * no matching page or type.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.music.ui.designsystem.icons.SourceKind
import java.util.Locale

/**
 * Returns Subscription, which differs from the Library2 default that SettingsViewModel starts
 * with.
 */
fun defaultDestination(): SettingsDestination {
    return SettingsDestination.Subscription
}

/**
 * The when has no else branch, so any new destination needs a header here before the code
 * compiles.
 */
fun toSettingsPage(destination: SettingsDestination): SettingsPageHeader {
    return when (destination) {
        SettingsDestination.Library2 -> SettingsPageHeader("Library", "Choose how Tangle manages and displays your music library.")
        SettingsDestination.Account -> SettingsPageHeader("Account", "")
        SettingsDestination.Subscription -> SettingsPageHeader("Support", "")
        SettingsDestination.Database -> SettingsPageHeader("Database", "Manage where Tangle stores your library and its local backups.")
        // Privacy alone passes a third string, which repeats the description with "device" in
        // place of "computer".
        SettingsDestination.Privacy -> SettingsPageHeader("Privacy", "Your music library never leaves your computer.", "Your music library never leaves your device.")
        SettingsDestination.Inbox -> SettingsPageHeader("Chorus feed", "Who fediverse accounts see when you follow them.")
        SettingsDestination.BrowserExtension -> SettingsPageHeader("Browser extension", "Tangle in Chrome, Edge and Firefox.")
        SettingsDestination.BetaFeatures -> SettingsPageHeader("Beta features", "Try features before they're released. They may still change, and your choices apply to this device.")
        // About passes showHeader = false and fullBleedMainContent = true, with an empty title and
        // description.
        SettingsDestination.About -> SettingsPageHeader("", "", showHeader = false, fullBleedMainContent = true)
        SettingsDestination.MusicSource.Rekordbox -> SettingsPageHeader("Rekordbox", "")
        SettingsDestination.MusicSource.Bandcamp -> SettingsPageHeader("Bandcamp", "")
        SettingsDestination.MusicSource.Soundcloud -> SettingsPageHeader("SoundCloud", "")
        SettingsDestination.MusicSource.File -> SettingsPageHeader("Files", "Manage local file sources.")
        SettingsDestination.MusicSource.Spotify -> SettingsPageHeader("Spotify", "")
        // Uses the same title as Spotify, and the CSV badge is what tells the two pages apart.
        SettingsDestination.MusicSource.SpotifyCsv -> SettingsPageHeader("Spotify", "", titleBadge = "CSV")
        SettingsDestination.MusicSource.YouTube -> SettingsPageHeader("YouTube Music", "")
        SettingsDestination.MusicSource.Discogs -> SettingsPageHeader("Discogs", "")
        SettingsDestination.MusicSource.Tidal -> SettingsPageHeader("Tidal", "")
        SettingsDestination.MusicSource.AppleMusic -> SettingsPageHeader("Apple Music", "")
        SettingsDestination.MusicSource.ITunes -> SettingsPageHeader("iTunes", "")
        SettingsDestination.MusicSource.MusicServers -> SettingsPageHeader("Music servers", "Funkwhale, Navidrome, Ampache and other servers that speak OpenSubsonic. Tangle adds the music that’s yours and searches the rest.")
    }
}

/**
 * Tangle, the four Rekordbox streaming variants, Vinyl and Web have no settings page and give
 * null. Both ITunes and ITunesFile lead to the iTunes page, and OpenSubsonic leads to Music
 * servers. There is no else branch, so a new Source subtype must be handled here.
 */
fun toDestination(source: Source): SettingsDestination? {
    return when (source) {
        is Source.Spotify -> SettingsDestination.MusicSource.Spotify
        is Source.SpotifyCsv -> SettingsDestination.MusicSource.SpotifyCsv
        is Source.Rekordbox -> SettingsDestination.MusicSource.Rekordbox
        is Source.YouTube -> SettingsDestination.MusicSource.YouTube
        is Source.Bandcamp -> SettingsDestination.MusicSource.Bandcamp
        is Source.Soundcloud -> SettingsDestination.MusicSource.Soundcloud
        is Source.Discogs -> SettingsDestination.MusicSource.Discogs
        is Source.Tidal -> SettingsDestination.MusicSource.Tidal
        is Source.AppleMusic -> SettingsDestination.MusicSource.AppleMusic
        is Source.ITunes -> SettingsDestination.MusicSource.ITunes
        // Must be checked before the general File case.
        is Source.File.ITunesFile -> SettingsDestination.MusicSource.ITunes
        is Source.File -> SettingsDestination.MusicSource.File
        is Source.Tangle -> null
        is Source.RekordboxSoundcloud -> null
        is Source.RekordboxTidal -> null
        is Source.RekordboxBeatport -> null
        is Source.RekordboxBeatsource -> null
        is Source.Vinyl -> null
        is Source.OpenSubsonic -> SettingsDestination.MusicSource.MusicServers
        is Source.Web -> null
    }
}

/**
 * The File and MusicServers pages give null because they have no single SourceType. Each other
 * music-source page maps to the SourceType of the same name.
 */
fun SettingsDestination.MusicSource.toSourceType(): SourceType? {
    return when (this) {
        SettingsDestination.MusicSource.Spotify -> SourceType.Spotify
        SettingsDestination.MusicSource.SpotifyCsv -> SourceType.SpotifyCsv
        SettingsDestination.MusicSource.Rekordbox -> SourceType.Rekordbox
        SettingsDestination.MusicSource.YouTube -> SourceType.YouTube
        SettingsDestination.MusicSource.Bandcamp -> SourceType.Bandcamp
        SettingsDestination.MusicSource.Soundcloud -> SourceType.Soundcloud
        SettingsDestination.MusicSource.Discogs -> SourceType.Discogs
        SettingsDestination.MusicSource.Tidal -> SourceType.Tidal
        SettingsDestination.MusicSource.AppleMusic -> SourceType.AppleMusic
        SettingsDestination.MusicSource.ITunes -> SourceType.ITunes
        SettingsDestination.MusicSource.File -> null
        SettingsDestination.MusicSource.MusicServers -> null
    }
}

/**
 * Unrecognized names return null. For example, if normalize yields "Apple Music", the key becomes
 * "applemusic" and leads to the Apple Music page, and "Apple-Music" reaches the same key.
 */
fun destinationForName(name: String): SettingsDestination? {
    // Compare on lowercase letters and digits only.
    val key = SourceKeys.normalize(name).lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    // Several keys share one kind: cd, usb, externalharddrive and localfolder all mean Files. The
    // keys rekordboxsoundcloud and rekordboxtidal land on the Rekordbox page here, while
    // toDestination gives null for the matching sources.
    val kind: SourceKind? = when (key) {
        "cd", "externalharddrive", "files", "localfolder", "usb" -> SourceKind.Files
        "opensubsonic" -> SourceKind.MusicServer
        "itunes" -> SourceKind.ITunes
        "youtube" -> SourceKind.YouTube
        "youtubemusic" -> SourceKind.YouTube
        "discogs" -> SourceKind.Discogs
        "applemusic" -> SourceKind.AppleMusic
        "rekordbox", "rekordboxfile", "rekordboxsoundcloud" -> SourceKind.Rekordbox
        "rekordboxtidal" -> SourceKind.Rekordbox
        "spotify" -> SourceKind.Spotify
        "spotifycsv" -> SourceKind.SpotifyCsv
        "bandcamp" -> SourceKind.Bandcamp
        "soundcloud" -> SourceKind.Soundcloud
        "tidal" -> SourceKind.Tidal
        else -> null
    }

    // Every kind chosen above maps to a page, so a null result here comes only from an
    // unrecognized key.
    return if (kind == null) null else destinationForKind(kind)
}

/**
 * All four music server kinds share the Music servers page. Web, Tangle, Generic and Overflow have
 * no page and give null.
 */
fun destinationForKind(kind: SourceKind): SettingsDestination? {
    return when (kind) {
        SourceKind.Spotify -> SettingsDestination.MusicSource.Spotify
        SourceKind.SpotifyCsv -> SettingsDestination.MusicSource.SpotifyCsv
        SourceKind.Rekordbox -> SettingsDestination.MusicSource.Rekordbox
        SourceKind.Soundcloud -> SettingsDestination.MusicSource.Soundcloud
        SourceKind.Tidal -> SettingsDestination.MusicSource.Tidal
        SourceKind.AppleMusic -> SettingsDestination.MusicSource.AppleMusic
        SourceKind.ITunes -> SettingsDestination.MusicSource.ITunes
        SourceKind.YouTube -> SettingsDestination.MusicSource.YouTube
        SourceKind.Discogs -> SettingsDestination.MusicSource.Discogs
        SourceKind.Bandcamp -> SettingsDestination.MusicSource.Bandcamp
        SourceKind.Files -> SettingsDestination.MusicSource.File
        SourceKind.MusicServer,
        SourceKind.MusicServerFunkwhale,
        SourceKind.MusicServerNavidrome,
        SourceKind.MusicServerAmpache -> SettingsDestination.MusicSource.MusicServers
        SourceKind.Web -> null
        SourceKind.Tangle,
        SourceKind.Generic,
        SourceKind.Overflow -> null
    }
}
