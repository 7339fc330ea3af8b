/*
 * Builds the rows of the music-source settings list and summarizes which selected sources are
 * read-only. buildItems makes one row per source through the private item helper, adds the
 * music-servers row only on request, always appends iTunes, then sorts the result.
 * defaultSourceKey takes the first row of that sorted list, and summarizeSelected reads the
 * readOnly flags that buildItems set. Only the Rekordbox and iTunes rows ask SourceDeviceChecker
 * whether the device supports them read-only, using the software flag and the device profile.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.SourceDeviceChecker
import com.velnoro.p3.domain.core.SourceDeviceSupport
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.flags.TangleFeatureSwitch
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.shell.settings.SettingsDestination.MusicSource

/**
 * With Spotify included, every row is available, so the row with the lowest lowercased label comes
 * first: "apple music" sorts before "bandcamp", which gives MusicSource.AppleMusic.
 */
fun defaultSourceKey(): MusicSource = buildItems(
    includeSpotify = true,
    statuses = emptyMap()
).first().destination

/**
 * A source with no key in statuses gets a null trailing status. deviceProfile and
 * softwareRequirementsMet only decide the readOnly flag of the Rekordbox and iTunes rows.
 */
fun buildItems(
    includeSpotify: Boolean,
    statuses: Map<MusicSource, SettingsItemTrailingType?>,
    includeMusicServers: Boolean = false,
    deviceProfile: DeviceProfile = DeviceProfile.current(),
    softwareRequirementsMet: Boolean = TangleFeatureSwitch.isTrue(),
): List<SettingsSourceNavRow> {
    // Order here doesn't matter because of the sort below. With includeSpotify false, the Spotify
    // row becomes "Spotify (soon)" and unavailable, so it sorts after every other row. Two rows
    // are labelled "Spotify". The badge tiebreak puts the plain one (empty badge) before the CSV
    // one.
    val items = listOf(
        item(
            destination = MusicSource.Bandcamp,
            label = "Bandcamp",
            kind = SourceKind.Bandcamp,
            available = true,
            trailingType = statuses[MusicSource.Bandcamp],
        ),
        item(
            destination = MusicSource.Discogs,
            label = "Discogs",
            kind = SourceKind.Discogs,
            available = true,
            trailingType = statuses[MusicSource.Discogs],
        ),
        item(
            destination = MusicSource.File,
            label = "Files",
            kind = SourceKind.Files,
            available = true,
            trailingType = statuses[MusicSource.File],
        ),
        run {
            // The run block lets the support check sit inline in the list literal.
            val sdSupport = SourceDeviceChecker.isTrue(
                SourceType.Rekordbox,
                softwareRequirementsMet,
                deviceProfile,
            )
            // readOnly is set only when the check returns exactly ReadOnly. Any other support
            // value leaves the row writable.
            item(
                destination = MusicSource.Rekordbox,
                label = "Rekordbox",
                kind = SourceKind.Rekordbox,
                available = true,
                trailingType = statuses[MusicSource.Rekordbox],
                readOnly = sdSupport == SourceDeviceSupport.ReadOnly,
            )
        },
        item(
            destination = MusicSource.Soundcloud,
            label = "SoundCloud",
            kind = SourceKind.Soundcloud,
            available = true,
            trailingType = statuses[MusicSource.Soundcloud],
        ),
        item(
            destination = MusicSource.YouTube,
            label = "YouTube Music",
            kind = SourceKind.YouTube,
            available = true,
            trailingType = statuses[MusicSource.YouTube],
        ),
        item(
            destination = MusicSource.Spotify,
            label = if (includeSpotify) "Spotify" else "Spotify (soon)",
            kind = SourceKind.Spotify,
            available = includeSpotify,
            trailingType = statuses[MusicSource.Spotify],
        ),
        item(
            destination = MusicSource.SpotifyCsv,
            label = "Spotify",
            kind = SourceKind.SpotifyCsv,
            available = true,
            trailingType = statuses[MusicSource.SpotifyCsv],
            badgeLabel = "CSV",
            accessibleName = "Spotify(csv)",
        ),
        item(
            destination = MusicSource.Tidal,
            label = "Tidal",
            kind = SourceKind.Tidal,
            available = true,
            trailingType = statuses[MusicSource.Tidal],
        ),
        item(
            destination = MusicSource.AppleMusic,
            label = "Apple Music",
            kind = SourceKind.AppleMusic,
            available = true,
            trailingType = statuses[MusicSource.AppleMusic],
        ),
    ).let { base ->
        if (!includeMusicServers) {
            // Without music servers the base list passes through unchanged.
            base
        } else {
            // Adding to a List creates a new list with the servers row at the end; its position is
            // settled by the later sort.
            base + item(
                destination = MusicSource.MusicServers,
                label = "Music servers",
                kind = SourceKind.MusicServer,
                available = true,
                trailingType = statuses[MusicSource.MusicServers],
            )
        }
    }.let { base ->
        val iTunesSup = SourceDeviceChecker.isTrue(
            SourceType.ITunes,
            softwareRequirementsMet,
            deviceProfile,
        )
        // iTunes is appended whatever includeMusicServers is, using the same read-only rule as
        // Rekordbox.
        base + item(
            destination = MusicSource.ITunes,
            label = "iTunes",
            kind = SourceKind.ITunes,
            available = true,
            trailingType = statuses[MusicSource.ITunes],
            readOnly = iTunesSup == SourceDeviceSupport.ReadOnly,
        )
    }

    // Available sources first, then by label, then by badge label.
    return items.sortedWith(
        compareBy<SettingsSourceNavRow> { if (it.available) 0 else 1 }
            .thenBy { it.label.lowercase() }
            .thenBy { it.badgeLabel.orEmpty().lowercase() },
    )
}

/**
 * Reads only the readOnly flag already stored on each row. The software flag is passed on just to
 * pick the wording of the label.
 */
fun summarizeSelected(
    selectedSources: List<SettingsSourceNavRow>,
    softwareRequirementsMet: Boolean = TangleFeatureSwitch.isTrue(),
): String? {
    val readOnly = selectedSources
        .filter { it.readOnly }
        .map { it.label }
    // null means no selected source is read-only, including when the selection is empty.
    if (readOnly.isEmpty()) return null
    // The read-only labels keep the order they had in selectedSources. For example, [Rekordbox,
    // Tidal, iTunes] with two read-only rows passes ["Rekordbox", "iTunes"].
    return SourceDeviceChecker.softwareOrRomLabel(readOnly, softwareRequirementsMet)
}

/**
 * Maps kind to sourceKind and trailingType to trailingStatus. Rows get no badge, no separate
 * accessible name and are writable unless a caller says otherwise.
 */
private fun item(
    destination: MusicSource,
    label: String,
    kind: SourceKind,
    available: Boolean,
    trailingType: SettingsItemTrailingType?,
    badgeLabel: String? = null,
    accessibleName: String? = null,
    readOnly: Boolean = false,
): SettingsSourceNavRow = SettingsSourceNavRow(
    destination = destination,
    label = label,
    sourceKind = kind,
    available = available,
    trailingStatus = trailingType,
    badgeLabel = badgeLabel,
    accessibleName = accessibleName,
    readOnly = readOnly,
)

/** The sources the settings list as not supported yet, under "Can't find yours?". */
object SourceSettings {
    /** One source that has no page: its name, icon and the name read out for it. */
    data class NotListedEntry(val label: String, val kind: SourceKind, val accessibilityLabel: String?)

    /** None is known to the program yet. */
    fun notListedEntries(): List<NotListedEntry> = emptyList()
}
