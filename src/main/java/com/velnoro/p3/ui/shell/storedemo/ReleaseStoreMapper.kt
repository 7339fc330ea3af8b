/*
 * Maps a Track2 into a LabelPurchaseDemoRequest, taking the titles, artist names, label and id
 * from the track and its release.
 */
package com.velnoro.p3.ui.shell.storedemo

import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.Track2

fun toStoreInfo(track: Track2): LabelPurchaseDemoRequest {
    // A null displayTitle falls back to the release title.
    val displayTitle = track.displayTitle ?: track.release.title
    // joinToString uses ", " by default, so artists A and B give "A, B", and no artists give "".
    val artist = track.release.artists.joinToString { artist -> artist.name }
    return LabelPurchaseDemoRequest(
        // Prefer the release's own label, else the first non-blank label among its source tracks.
        labelName = track.release.recordLabel?.takeIf { label -> label.isNotBlank() }
            ?: track.sourceTracks.firstNotNullOfOrNull { source -> source.label?.takeIf { label -> label.isNotBlank() } },
        releaseName = track.release.title,
        artist = artist,
        trackTitle = displayTitle,
        trackKey = track.id.toString(),
    )
}
