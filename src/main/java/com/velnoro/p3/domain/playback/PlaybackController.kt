package com.velnoro.p3.domain.playback

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification
import com.velnoro.p3.domain.playback.stream.PlayableStream
import com.velnoro.p3.playback.audio.AudioLoadException
import com.velnoro.p3.playback.audio.AudioSink
import com.velnoro.p3.playback.audio.DecodedAudio
import java.io.IOException
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.LineUnavailableException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The file player: decodes a track's audio file or stream and sends it to the sound device
 * ([AudioSink.open]), reporting what it does in [playbackState]. Of several sources the first
 * that opens plays; when none does, the snapshot names the first failure.
 */
class PlaybackController(
    private val openSink: (AudioFormat) -> AudioSink = AudioSink::open,
) {
    private val mutableState = MutableStateFlow(PlaybackSnapshot())
    val playbackState: StateFlow<PlaybackSnapshot> = mutableState.asStateFlow()
    val state: StateFlow<PlaybackSnapshot> get() = playbackState
    val playbackSnapshot: StateFlow<PlaybackSnapshot> get() = playbackState

    @Volatile
    private var session: Session? = null

    fun play(track: Track2, sources: List<PlaybackSource>) =
        start(track, sources.map { it.trackSource to it.url }, isSample = false)

    fun play(track: Track2, source: TrackSource, stream: PlayableStream) =
        start(track, listOf(source to stream.url), stream.isPreview)

    fun pause() {
        val current = session ?: return
        current.setPaused(true)
        current.publish { it.copy(isPlaying = false) }
    }

    /** Goes on where it paused; a track that has played to its end starts again. */
    fun resume() {
        val current = session ?: return
        if (mutableState.value.isCompleted) {
            start(current.track, current.candidates, current.isSample)
            return
        }
        current.setPaused(false)
        current.publish { it.copy(isPlaying = true) }
    }

    fun seekTo(positionMs: Long) {
        val current = session ?: return
        val duration = mutableState.value.durationMs
        val target = if (duration > 0) positionMs.coerceIn(0, duration) else positionMs.coerceAtLeast(0)
        current.seek(target)
        current.publish { it.copy(positionMs = target, isCompleted = false) }
    }

    fun stop() = synchronized(this) {
        session?.finish()
        session = null
        mutableState.value = PlaybackSnapshot()
    }

    /** Under the lock a session publishes with, so a stopped session's last report can't land after this. */
    private fun start(track: Track2, candidates: List<Pair<TrackSource, String>>, isSample: Boolean) = synchronized(this) {
        session?.finish()
        val next = Session(track, candidates, isSample)
        session = next
        mutableState.value = PlaybackSnapshot(
            track = track,
            trackSource = candidates.firstOrNull()?.first,
            durationMs = track.info.durationSeconds?.let { it * 1000L } ?: 0L,
            isBuffering = true,
            isSample = isSample,
        )
        next.start()
    }

    private inner class Session(
        val track: Track2,
        val candidates: List<Pair<TrackSource, String>>,
        val isSample: Boolean,
    ) : Thread("playback") {
        private val lock = Object()

        @Volatile
        private var paused = false

        @Volatile
        private var stopped = false

        @Volatile
        private var seekTarget: Long? = null

        init {
            isDaemon = true
        }

        fun setPaused(value: Boolean) = synchronized(lock) {
            paused = value
            lock.notifyAll()
        }

        fun seek(positionMs: Long) = synchronized(lock) {
            seekTarget = positionMs
            lock.notifyAll()
        }

        fun finish() = synchronized(lock) {
            stopped = true
            lock.notifyAll()
        }

        /** Only the current session writes the snapshot, so a stopped one can't overwrite its successor. */
        fun publish(change: (PlaybackSnapshot) -> PlaybackSnapshot) {
            synchronized(this@PlaybackController) {
                if (session === this) mutableState.value = change(mutableState.value)
            }
        }

        override fun run() {
            var failure: AudioLoadException? = null
            var failed: Pair<TrackSource, String>? = null
            for (candidate in candidates) {
                if (stopped) return
                val audio = try {
                    DecodedAudio.open(candidate.second)
                } catch (e: AudioLoadException) {
                    if (failure == null) { failure = e; failed = candidate }
                    continue
                }
                val sink = try {
                    openSink(audio.format)
                } catch (e: LineUnavailableException) {
                    audio.close()
                    if (failure == null) {
                        failure = AudioLoadException(PlayerLoadFailureClassification.LINE_UNAVAILABLE, e.message ?: "Sound device unavailable")
                        failed = candidate
                    }
                    continue
                } catch (e: IllegalArgumentException) {
                    audio.close()
                    if (failure == null) {
                        failure = AudioLoadException(PlayerLoadFailureClassification.DECODE_UNSUPPORTED, e.message ?: "Format not playable")
                        failed = candidate
                    }
                    continue
                }
                playThrough(candidate, audio, sink)
                return
            }
            reportFailure(failure ?: AudioLoadException(PlayerLoadFailureClassification.UNKNOWN, "No source to play"), failed)
        }

        private fun reportFailure(failure: AudioLoadException, failed: Pair<TrackSource, String>?) = publish {
            it.copy(
                trackSource = failed?.first ?: it.trackSource,
                isPlaying = false,
                isBuffering = false,
                failurePath = failed?.second ?: track.info.title,
                failureClassification = failure.classification,
                failureMessage = failure.folder ?: failure.message,
                unreachableServerUrl = failure.unreachableUrl,
            )
        }

        private fun playThrough(candidate: Pair<TrackSource, String>, opened: DecodedAudio, sink: AudioSink) {
            var audio = opened
            val format = audio.format
            val frameSize = format.frameSize.coerceAtLeast(1)
            // Chunks of a tenth of a second keep pause, seek and stop quick to answer.
            val buffer = ByteArray(((format.frameRate / 10).toInt().coerceAtLeast(1)) * frameSize)
            var frames = 0L
            var publishedMs = 0L
            fun positionMs() = (frames * 1000 / format.frameRate).toLong()
            publish {
                it.copy(
                    trackSource = candidate.first,
                    durationMs = audio.durationMs.takeIf { ms -> ms > 0 } ?: it.durationMs,
                    isPlaying = !paused,
                    isBuffering = false,
                )
            }
            try {
                while (!stopped) {
                    val target = seekTarget
                    if (target != null) {
                        seekTarget = null
                        audio.close()
                        audio = DecodedAudio.open(candidate.second)
                        sink.flush()
                        frames = audio.skipMillis(target)
                        publishedMs = positionMs()
                        publish { it.copy(positionMs = publishedMs, isPlaying = !paused, isCompleted = false) }
                        continue
                    }
                    if (paused) {
                        sink.pause()
                        synchronized(lock) {
                            while (paused && !stopped && seekTarget == null) lock.wait()
                        }
                        if (!paused) sink.resume()
                        continue
                    }
                    val read = audio.read(buffer)
                    if (read < 0) {
                        sink.drain()
                        publish { it.copy(positionMs = it.durationMs.coerceAtLeast(positionMs()), isPlaying = false, isCompleted = true) }
                        // Waits for a seek back into the track, or for stop.
                        synchronized(lock) {
                            while (!stopped && seekTarget == null) lock.wait()
                        }
                        continue
                    }
                    sink.write(buffer, 0, read)
                    frames += read / frameSize
                    if (positionMs() - publishedMs >= POSITION_STEP_MS) {
                        publishedMs = positionMs()
                        publish { it.copy(positionMs = publishedMs) }
                    }
                }
            } catch (e: IOException) {
                reportFailure(AudioLoadException(PlayerLoadFailureClassification.UNKNOWN, e.message ?: "Read failed"), candidate)
            } catch (e: AudioLoadException) {
                reportFailure(e, candidate)
            } finally {
                audio.close()
                sink.close()
            }
        }
    }

    private companion object {
        const val POSITION_STEP_MS = 200L
    }
}
