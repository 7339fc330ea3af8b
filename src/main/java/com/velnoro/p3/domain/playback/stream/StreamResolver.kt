package com.velnoro.p3.domain.playback.stream

import com.velnoro.p3.domain.playback.PlaybackSource

/** An audio stream of a service's track that the file player plays itself; [isPreview] for a short sample. */
data class PlayableStream(
    val url: String,
    val isPreview: Boolean = false,
)

sealed interface StreamResult {
    data class Success(val stream: PlayableStream) : StreamResult

    data class Failure(val reason: String) : StreamResult
}

/**
 * Turns a music service's track into an audio stream, so the file player can play it instead of
 * the service's embedded player. Getting a stream address needs that service's client, which
 * the program does not have yet (the services' part): until it does, no source resolves and the
 * embedded players play.
 */
open class StreamResolver {
    open fun canResolve(source: PlaybackSource): Boolean = false

    open suspend fun resolve(source: PlaybackSource): StreamResult =
        StreamResult.Failure("No stream for ${source.mechanism}")
}
