package com.velnoro.p3.domain.core

/**
 * The kind of a [Source], one per subtype. The entry name is also the source's key (see
 * SourceKeys), so entries are never renamed.
 */
enum class SourceType(val displayName: String) {
    Tangle("Tangle"),
    Rekordbox("Rekordbox"),
    Soundcloud("SoundCloud"),
    Spotify("Spotify"),
    SpotifyCsv("Spotify CSV"),
    Tidal("Tidal"),
    YouTube("YouTube Music"),
    Bandcamp("Bandcamp"),
    Discogs("Discogs"),
    AppleMusic("Apple Music"),
    Vinyl("Vinyl"),
    LocalFolder("Local folder"),
    ExternalHarddrive("External hard drive"),
    USB("USB"),
    CD("CD"),
    RekordboxFile("Rekordbox files"),
    RekordboxSoundcloud("SoundCloud in Rekordbox"),
    RekordboxTidal("Tidal in Rekordbox"),
    RekordboxBeatport("Beatport in Rekordbox"),
    RekordboxBeatsource("Beatsource in Rekordbox"),
    ITunes("iTunes"),
    ITunesFile("iTunes files"),
    OpenSubsonic("Music server"),
    Web("Web"),
    ;

    val label: String get() = displayName

    fun label(): String = displayName

    fun displayName(): String = displayName

    /** The source has a place its lists sync with: every source but the library's own. */
    fun isSyncable(): Boolean = this != Tangle

    /** True for the types of [Source.File]. */
    val isFile: Boolean get() = this in FILE_TYPES

    /** A list at this source can hold a track from [other]: the same kind of source, or two that both hold files. */
    fun isCompatibleWith(other: SourceType): Boolean = this == other || (isFile && other.isFile)

    companion object {
        private val FILE_TYPES = setOf(LocalFolder, ExternalHarddrive, USB, CD, RekordboxFile, ITunesFile)

        fun all(): List<SourceType> = entries

        // Other spellings that callers use for the same entries.
        val LINE_MIND get() = Tangle
        val LIBRARY get() = Tangle
        val LOCAL get() = Tangle
        val REKORDBOX get() = Rekordbox
        val rekordbox get() = Rekordbox
        val SOUNDCLOUD get() = Soundcloud
        val SoundCloud get() = Soundcloud
        val SPOTIFY get() = Spotify
        val SPOTIFY_CSV get() = SpotifyCsv
        val TIDAL get() = Tidal
        val YOUTUBE get() = YouTube
        val YOUTUBE_MUSIC get() = YouTube
        val BANDCAMP get() = Bandcamp
        val DISCOGS get() = Discogs
        val APPLE_MUSIC get() = AppleMusic
        val VINYL get() = Vinyl
        val Generic get() = Vinyl
        val Local get() = Tangle
        val LOCAL_FILE get() = LocalFolder
        val LOCAL_FOLDER get() = LocalFolder
        val EXTERNAL_STORAGE get() = ExternalHarddrive
        val EXTERNAL_HARDDRIVE get() = ExternalHarddrive
        val Usb get() = USB
        val Cd get() = CD
        val REKORDBOX_FILE get() = RekordboxFile
        val SOUNDCLOUD_REF get() = RekordboxSoundcloud
        val TIDAL_REF get() = RekordboxTidal
        val BEATPORT get() = RekordboxBeatport
        val BEATSOURCE get() = RekordboxBeatsource
        val ITUNES get() = ITunes
        val ITUNES_XML get() = ITunes
        val ITUNES_FILE get() = ITunesFile
        val OPEN_SUBSONIC get() = OpenSubsonic
        val WEB get() = Web
    }
}
