package com.velnoro.p3.domain.filtering

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType

/**
 * Keys of sources, as the sidebar, saved filters and settings store them. A source's key is the
 * name of its [SourceType] ("Spotify", "SpotifyCsv", "LocalFolder", ...), except that each music
 * server has its own, "OpenSubsonic:<source id>". "Files" stands for all file sources together.
 */
object SourceKeys {
    const val FILES = "Files"

    fun keyOf(source: Source): String = if (source is Source.OpenSubsonic) openSubsonic(source.id) else keyOf(source.type)

    fun keyOf(type: SourceType): String = type.name

    /** The key of a source named by a raw id or name, as [canonicalKey] gives it. */
    fun keyOf(sourceId: String): String = canonicalKey(sourceId)

    @JvmName("keyOfSource")
    fun Source.keyOf(): String = SourceKeys.keyOf(this)

    @JvmName("keyOfType")
    fun SourceType.keyOf(): String = SourceKeys.keyOf(this)

    fun forType(type: SourceType): String = keyOf(type)

    /** The key in lower case, as setting keys and the sidebar's row ids hold it. */
    fun keyFor(type: SourceType): String = keyOf(type).lowercase()

    fun openSubsonic(sourceId: Long): String = "${SourceType.OpenSubsonic.name}:$sourceId"

    /** The key of the sidebar's row for a list's source: file sources share "files". */
    fun scopeTypeKey(type: SourceType): String = if (type.isFile) FILES.lowercase() else keyOf(type)

    fun kindOf(type: SourceType): String = keyOf(type)

    /** The keys of [sources], each once, in their order; file sources' keys only with [includeFiles]. */
    fun keysOf(sources: List<Source>, includeFiles: Boolean): List<String> =
        sources.filter { includeFiles || it !is Source.File }.map(::keyOf).distinct()

    /** The source type part of a key: "OpenSubsonic" for "OpenSubsonic:12". */
    fun String.enumName(): String = substringBefore(':')

    /** The source id in a key such as "OpenSubsonic:12" (or a bare id); null for type keys. */
    fun parseId(key: String): Long? = key.substringAfterLast(':').toLongOrNull()

    @JvmName("isFileSourceKey")
    fun String.isFileSource(): Boolean = typeOf(this)?.isFile == true

    fun isFileSource(key: String): Boolean = key.isFileSource()

    /** The name shown for a key: its type's display name, "Files" for [FILES], else the key itself. */
    fun String.label(): String = when {
        this == FILES -> FILES
        else -> typeOf(this)?.displayName ?: this
    }

    /** A key as typed or stored, without a "source:" prefix and spaces around it. */
    fun normalize(key: String): String = key.trim().removePrefix("source:").trim()

    fun normalize(keys: List<String>): List<String> = keys.map(::normalize).filter { it.isNotBlank() }.distinct()

    /**
     * The key that [value] names, comparing letters and digits only and ignoring case, so
     * "spotify-csv" gives "SpotifyCsv"; a value that names no type comes back normalized.
     */
    fun canonicalKey(value: String): String {
        val key = normalize(value)
        if (key.equals(FILES, ignoreCase = true)) return FILES
        val id = parseId(key)
        val type = typeOf(key.enumName()) ?: return key
        return if (id != null && key.contains(':')) "${type.name}:$id" else type.name
    }

    fun sourceIdFromName(name: String): Long? = parseId(normalize(name))

    fun displayNameFor(name: String): String = canonicalKey(name).label()

    private fun typeOf(key: String): SourceType? {
        val name = key.enumName().filter { it.isLetterOrDigit() }
        return SourceType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}

/**
 * The keys of the sources that a filter value stands for: "Rekordbox" takes every Rekordbox
 * source, "ITunes" its files too, "Files" the folder and drive sources; any other value its own key.
 */
fun sourceKeysForValue(value: String): List<String> {
    val key = SourceKeys.canonicalKey(value)
    val types = when (key) {
        SourceKeys.FILES -> listOf(SourceType.LocalFolder, SourceType.ExternalHarddrive, SourceType.USB, SourceType.CD)
        SourceType.Rekordbox.name -> listOf(
            SourceType.Rekordbox, SourceType.RekordboxFile, SourceType.RekordboxSoundcloud, SourceType.RekordboxTidal,
            SourceType.RekordboxBeatport, SourceType.RekordboxBeatsource,
        )
        SourceType.ITunes.name -> listOf(SourceType.ITunes, SourceType.ITunesFile)
        else -> return listOf(key)
    }
    return types.map(SourceKeys::keyOf)
}

/** The sidebar's source keys of these sources. */
fun List<Source>.toFolderNames(): List<String> = SourceKeys.keysOf(this, true)
