package com.velnoro.p3.domain.core

/**
 * Where tracks and lists come from: the library itself, a music service account, a file folder, a
 * music server or a web page. Each subtype has one [SourceType]; file sources share the [File]
 * parent so callers can treat every folder-like source alike.
 */
sealed class Source {
    abstract val id: Long
    abstract val type: SourceType

    /** The name shown for the source; file sources and music servers show their own name. */
    open val displayName: String get() = type.displayName

    data class Tangle(override val id: Long) : Source() { override val type get() = SourceType.Tangle }
    data class Rekordbox(override val id: Long) : Source() { override val type get() = SourceType.Rekordbox }
    data class Soundcloud(override val id: Long) : Source() { override val type get() = SourceType.Soundcloud }
    data class Spotify(override val id: Long) : Source() { override val type get() = SourceType.Spotify }
    /** A Spotify library exported as the CSV file at [rootPath], imported under [name]. */
    data class SpotifyCsv(override val id: Long, val name: String = "", val rootPath: String = "") : Source() { override val type get() = SourceType.SpotifyCsv }
    data class Tidal(override val id: Long) : Source() { override val type get() = SourceType.Tidal }
    data class YouTube(override val id: Long) : Source() { override val type get() = SourceType.YouTube }
    data class Bandcamp(override val id: Long) : Source() { override val type get() = SourceType.Bandcamp }
    data class Discogs(override val id: Long) : Source() { override val type get() = SourceType.Discogs }
    data class AppleMusic(override val id: Long) : Source() { override val type get() = SourceType.AppleMusic }
    data class Vinyl(override val id: Long) : Source() { override val type get() = SourceType.Vinyl }
    data class RekordboxSoundcloud(override val id: Long) : Source() { override val type get() = SourceType.RekordboxSoundcloud }
    data class RekordboxTidal(override val id: Long) : Source() { override val type get() = SourceType.RekordboxTidal }
    data class RekordboxBeatport(override val id: Long) : Source() { override val type get() = SourceType.RekordboxBeatport }
    data class RekordboxBeatsource(override val id: Long) : Source() { override val type get() = SourceType.RekordboxBeatsource }
    data class ITunes(override val id: Long) : Source() { override val type get() = SourceType.ITunes }

    /** A server that speaks OpenSubsonic, signed in as [username]. */
    data class OpenSubsonic(override val id: Long, val serverUrl: String, val username: String) : Source() {
        override val type get() = SourceType.OpenSubsonic

        /** The server's host name, for example "music.example.org" for "https://music.example.org/". */
        val host: String get() = serverUrl.substringAfter("://").substringBefore('/').substringBefore(':')
        override val displayName: String get() = host
    }

    /** Tracks found on a web page of [platform]. */
    data class Web(override val id: Long, val platform: String = "") : Source() {
        override val type get() = SourceType.Web
        override val displayName: String get() = platform.ifBlank { type.displayName }
    }

    /** A folder of audio files under [rootPath]; [defaultTagIds] are the tags given to each new track. */
    sealed class File : Source() {
        abstract val name: String
        abstract val rootPath: String
        abstract val defaultTagIds: List<DefaultTagId>
        override val displayName: String get() = name

        data class LocalFolder(override val id: Long, override val name: String, override val rootPath: String, override val defaultTagIds: List<DefaultTagId> = emptyList()) : File() {
            override val type get() = SourceType.LocalFolder
            fun copy(tags: List<DefaultTagId>) = copy(defaultTagIds = tags)
        }
        data class ExternalHarddrive(override val id: Long, override val name: String, override val rootPath: String, override val defaultTagIds: List<DefaultTagId> = emptyList()) : File() {
            override val type get() = SourceType.ExternalHarddrive
            fun copy(tags: List<DefaultTagId>) = copy(defaultTagIds = tags)
        }
        data class USB(override val id: Long, override val name: String, override val rootPath: String, override val defaultTagIds: List<DefaultTagId> = emptyList()) : File() {
            override val type get() = SourceType.USB
            fun copy(tags: List<DefaultTagId>) = copy(defaultTagIds = tags)
        }
        data class CD(override val id: Long, override val name: String, override val rootPath: String, override val defaultTagIds: List<DefaultTagId> = emptyList()) : File() {
            override val type get() = SourceType.CD
            fun copy(tags: List<DefaultTagId>) = copy(defaultTagIds = tags)
        }
        /** The audio files that a Rekordbox collection points at. */
        data class RekordboxFile(override val id: Long, override val name: String, override val rootPath: String, override val defaultTagIds: List<DefaultTagId> = emptyList()) : File() {
            override val type get() = SourceType.RekordboxFile
            fun copy(tags: List<DefaultTagId>) = copy(defaultTagIds = tags)
        }
        /** The audio files that an iTunes library points at. */
        data class ITunesFile(override val id: Long, override val name: String, override val rootPath: String, override val defaultTagIds: List<DefaultTagId> = emptyList()) : File() {
            override val type get() = SourceType.ITunesFile
        }
    }
}

/** The id of a tag that a file source gives to each track it imports. */
@JvmInline
value class DefaultTagId(val value: String) {
    companion object {
        fun from(tag: Tag): DefaultTagId = DefaultTagId(TagKeys.keyOf(tag))
    }
}
