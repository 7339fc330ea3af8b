package com.velnoro.p3.platform.search

import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.SourceType

/**
 * A track found on a music service by a search: its id there, what the service says of it, its
 * cover (on the web, or a file of this machine for a track found in the library's files), and the
 * library track that already holds it, when one does. [metadata] carries the service's own keys
 * (its "url").
 */
data class FoundPlatformTrack(
    val sourceType: SourceType,
    val idAtSource: String,
    val title: String?,
    val artist: String?,
    val album: String? = null,
    val durationSeconds: Int? = null,
    val coverUrl: String? = null,
    val coverPath: String? = null,
    val libraryTrackId: Long? = null,
    val metadata: List<Metadata> = emptyList(),
) {
    /** The album line under the title: the album's name, when the service gives one. */
    fun albumLine(): String? = album?.takeIf { it.isNotBlank() }
}

/** Why a search on a service brought no answer. */
enum class SearchFailureReason {
    /** The service answered, refusing the search (signed out, rate limited). */
    REFUSED,
    /** The service could not be reached. */
    UNREACHABLE,
}
