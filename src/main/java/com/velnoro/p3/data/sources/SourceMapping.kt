package com.velnoro.p3.data.sources

import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.domain.core.DefaultTagId
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType

/** Turns stored source rows into [Source]s and back. */
object SourceMapping {
    /** Null for a row whose type this build does not know. */
    fun toSource(row: SourceInstanceEntity): Source? {
        val type = SourceType.entries.firstOrNull { it.name == row.type } ?: return null
        val id = row.id
        val path = row.location.orEmpty()
        val tags = row.defaultTagIds.lines().filter(String::isNotEmpty).map(::DefaultTagId)
        return when (type) {
            SourceType.Tangle -> Source.Tangle(id)
            SourceType.Rekordbox -> Source.Rekordbox(id)
            SourceType.Soundcloud -> Source.Soundcloud(id)
            SourceType.Spotify -> Source.Spotify(id)
            SourceType.SpotifyCsv -> Source.SpotifyCsv(id, row.name, path)
            SourceType.Tidal -> Source.Tidal(id)
            SourceType.YouTube -> Source.YouTube(id)
            SourceType.Bandcamp -> Source.Bandcamp(id)
            SourceType.Discogs -> Source.Discogs(id)
            SourceType.AppleMusic -> Source.AppleMusic(id)
            SourceType.Vinyl -> Source.Vinyl(id)
            SourceType.RekordboxSoundcloud -> Source.RekordboxSoundcloud(id)
            SourceType.RekordboxTidal -> Source.RekordboxTidal(id)
            SourceType.RekordboxBeatport -> Source.RekordboxBeatport(id)
            SourceType.RekordboxBeatsource -> Source.RekordboxBeatsource(id)
            SourceType.ITunes -> Source.ITunes(id)
            SourceType.OpenSubsonic -> Source.OpenSubsonic(id, serverUrl = path, username = row.accountId.orEmpty())
            SourceType.Web -> Source.Web(id, platform = path)
            SourceType.LocalFolder -> Source.File.LocalFolder(id, row.name, path, tags)
            SourceType.ExternalHarddrive -> Source.File.ExternalHarddrive(id, row.name, path, tags)
            SourceType.USB -> Source.File.USB(id, row.name, path, tags)
            SourceType.CD -> Source.File.CD(id, row.name, path, tags)
            SourceType.RekordboxFile -> Source.File.RekordboxFile(id, row.name, path, tags)
            SourceType.ITunesFile -> Source.File.ITunesFile(id, row.name, path, tags)
        }
    }

    /** [row]'s columns that [source] describes, or a new row; the status and sync columns stay. */
    fun toRow(source: Source, row: SourceInstanceEntity? = null): SourceInstanceEntity {
        val base = row ?: SourceInstanceEntity(id = source.id, type = source.type.name, createdAt = System.currentTimeMillis())
        return when (source) {
            is Source.File -> base.copy(
                type = source.type.name,
                name = source.name,
                location = source.rootPath,
                defaultTagIds = source.defaultTagIds.joinToString("\n") { it.value },
            )
            is Source.SpotifyCsv -> base.copy(type = source.type.name, name = source.name, location = source.rootPath)
            is Source.OpenSubsonic -> base.copy(type = source.type.name, location = source.serverUrl, accountId = source.username)
            is Source.Web -> base.copy(type = source.type.name, location = source.platform)
            else -> base.copy(type = source.type.name)
        }
    }
}
