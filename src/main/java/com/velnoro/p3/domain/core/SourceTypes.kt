package com.velnoro.p3.domain.core

import java.io.File

/** How far this device can use a kind of source. */
enum class SourceDeviceSupport {
    Supported,

    /** Its data can be shown but not changed here. */
    ReadOnly,
    Unsupported,
    ;

    companion object {
        val SUPPORTED get() = Supported
        val FULL get() = Supported
        val Yes get() = Supported
    }
}

/** The kind of machine the app runs on. */
enum class DeviceProfile {
    Desktop,
    Mobile,
    ;

    companion object {
        /** This program runs on desktop machines. */
        fun current(): DeviceProfile = Desktop
    }
}

/**
 * Rekordbox and iTunes sources read the libraries of desktop programs: they need a desktop, and
 * only show their data read-only until the program's requirements are met.
 */
object SourceDeviceChecker {
    private val DESKTOP_LIBRARY_TYPES = setOf(
        SourceType.Rekordbox, SourceType.RekordboxFile, SourceType.RekordboxSoundcloud, SourceType.RekordboxTidal,
        SourceType.RekordboxBeatport, SourceType.RekordboxBeatsource, SourceType.ITunes, SourceType.ITunesFile,
    )

    fun check(type: SourceType, softwareRequirementsMet: Boolean = true, profile: DeviceProfile = DeviceProfile.current()): SourceDeviceSupport = when {
        type !in DESKTOP_LIBRARY_TYPES -> SourceDeviceSupport.Supported
        profile != DeviceProfile.Desktop -> SourceDeviceSupport.Unsupported
        softwareRequirementsMet -> SourceDeviceSupport.Supported
        else -> SourceDeviceSupport.ReadOnly
    }

    fun isTrue(type: SourceType, softwareRequirementsMet: Boolean, profile: DeviceProfile): SourceDeviceSupport =
        check(type, softwareRequirementsMet, profile)

    fun checkDevice(source: Source): SourceDeviceSupport = check(source.type)

    fun unsupportedMessage(name: String): String = "$name isn't available on this device"

    /** The note shown where the source named [name] cannot be used on this device. */
    fun check(name: String): String = unsupportedMessage(name)

    /** For example "Rekordbox and iTunes are read-only". */
    fun softwareOrRomLabel(readOnly: List<String>, softwareRequirementsMet: Boolean): String {
        val names = if (readOnly.size > 1) readOnly.dropLast(1).joinToString(", ") + " and " + readOnly.last() else readOnly.joinToString()
        val verb = if (readOnly.size > 1) "are" else "is"
        return if (softwareRequirementsMet) "$names $verb read-only" else "$names $verb read-only until the desktop software is set up"
    }
}

fun SourceType.deviceSupport(): SourceDeviceSupport = SourceDeviceChecker.check(this)

fun SourceType.isSupported(): SourceDeviceSupport = deviceSupport()

fun supportFor(source: Source, softwareRequirementsMet: Boolean = true, profile: DeviceProfile = DeviceProfile.current()): SourceDeviceSupport =
    SourceDeviceChecker.check(source.type, softwareRequirementsMet, profile)

@JvmName("supportForSource")
fun Source.supportFor(softwareRequirementsMet: Boolean = true, profile: DeviceProfile = DeviceProfile.current()): SourceDeviceSupport =
    supportFor(this, softwareRequirementsMet, profile)

/** File sources whose tracks are plain audio files (not files that a Rekordbox or iTunes library manages). */
fun SourceType.hasFileFormat(): Boolean = isFile && this != SourceType.RekordboxFile && this != SourceType.ITunesFile

/** A file source can be read while its folder is there. */
fun Source.File.isSupportedFile(): Boolean = File(rootPath).isDirectory

/**
 * File sources that come with another source (the files an iTunes or Rekordbox library manages):
 * they go when that source goes, so the Files page neither lists them nor reuses them for a folder.
 */
fun SourceType.isRemovable(): Boolean = isFile && !hasFileFormat()

/** Sources whose data holds more than tracks (their own playlists or lists). */
fun SourceType.hasNonTrackTandleData(): Boolean = !SourceTypeRules.ignoresPlaylistCount(this)

fun isImportSupported(type: SourceType): Boolean = type.deviceSupport() == SourceDeviceSupport.Supported

/** The sources that lists can be made in: those that this device supports fully. */
fun List<Source>.actionable(): List<Source> = filter { SourceDeviceChecker.checkDevice(it) == SourceDeviceSupport.Supported }

object SourceTypes {
    private val CLOUD_TYPES = setOf(
        SourceType.Soundcloud, SourceType.Spotify, SourceType.Tidal, SourceType.YouTube, SourceType.Bandcamp, SourceType.Discogs,
        SourceType.AppleMusic, SourceType.OpenSubsonic, SourceType.Web, SourceType.RekordboxSoundcloud, SourceType.RekordboxTidal,
        SourceType.RekordboxBeatport, SourceType.RekordboxBeatsource,
    )

    /** Types whose tracks live on a server rather than on this machine. */
    fun isCloudType(type: SourceType): Boolean = type in CLOUD_TYPES

    /** File sources that a library import (Rekordbox, iTunes) makes by itself. */
    fun isAutoImport(type: SourceType): Boolean = type == SourceType.RekordboxFile || type == SourceType.ITunesFile

    fun isExcludedFromFileSources(type: SourceType): Boolean = type == SourceType.ITunesFile

    /** Types that have no sync of their own. */
    fun isExcludedType(type: SourceType): Boolean = type == SourceType.Vinyl || type == SourceType.Web || isAutoImport(type)

    fun isOnDevice(source: Source.File): Boolean = File(source.rootPath).exists()

    fun isActive(source: Source.File): Boolean = source.isSupportedFile()
}

object SourceTypes2 {
    private val OAUTH_TYPES = setOf(SourceType.Spotify, SourceType.Soundcloud, SourceType.Tidal, SourceType.YouTube, SourceType.Discogs, SourceType.AppleMusic)

    /** Sources connected by signing in through the browser use the page's main action. */
    fun usesPrimaryAction(type: SourceType): Boolean = type in OAUTH_TYPES

    /** Sources whose lists the app can also change at the source. */
    fun isFullAccessSupported(type: SourceType): Boolean = type in OAUTH_TYPES && type != SourceType.AppleMusic
}

object SourceTypeRules {
    /** Sources whose imported lists are purchases or wants rather than playlists. */
    fun ignoresPlaylistCount(type: SourceType): Boolean = type == SourceType.Bandcamp || type == SourceType.Discogs
}
