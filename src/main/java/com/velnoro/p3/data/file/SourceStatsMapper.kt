package com.velnoro.p3.data.file

import com.velnoro.p3.domain.core.ImportStats

/** What a source's last import brought in, as the settings and source screens count it. */
fun ImportStats.toMetadata(): FileMetadata =
    FileMetadata(trackCount = tracks, fileCount = tracks, playlistCount = playlists)

object SourceStatsMapper {
    fun toFileMetadata(stats: ImportStats): FileMetadata = stats.toMetadata()
}
