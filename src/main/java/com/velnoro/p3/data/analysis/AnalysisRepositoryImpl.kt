package com.velnoro.p3.data.analysis

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.domain.analysis.AnalysisRepository
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.playback.PlaybackEvents
import com.velnoro.p3.domain.playback.PlaybackMechanismPolicy
import com.velnoro.p3.playback.audio.AudioLoadException
import com.velnoro.p3.playback.audio.DecodedAudio
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Works out a track's missing tempo and key from the audio that the file player would play (a
 * file here, or a stream at a web address, decoded as [DecodedAudio] decodes it) and stores only
 * what the track lacks. Runs in [scope], never on the caller's thread; a track already under
 * analysis is not started twice.
 */
class AnalysisRepositoryImpl(
    private val tagRepository: TagRepository,
    private val db: LibraryDatabase,
    private val playbackEvents: PlaybackEvents,
    private val scope: CoroutineScope,
) : AnalysisRepository {
    private val running = ConcurrentHashMap.newKeySet<Long>()

    override fun analyze(trackId: Long) {
        if (!running.add(trackId)) return
        scope.launch(Dispatchers.IO) {
            try {
                analyzeNow(trackId)
            } finally {
                running.remove(trackId)
            }
        }
    }

    private suspend fun analyzeNow(trackId: Long) {
        val track = tagRepository.getTrackById(trackId) ?: return
        val needsBpm = track.info.bpm == null
        val needsKey = track.info.key.isNullOrBlank()
        if (!needsBpm && !needsKey) return
        val addresses = playbackEvents.sourcesFor(track).filter { PlaybackMechanismPolicy.isFile(it.mechanism) }.map { it.url }
        for (address in addresses) {
            val samples = try {
                DecodedAudio.open(address).use { AudioFeatures.monoSamples(it) }
            } catch (e: AudioLoadException) {
                continue
            } catch (e: IOException) {
                continue
            }
            val bpm = if (needsBpm) AudioFeatures.tempo(samples) else null
            val key = if (needsKey) AudioFeatures.key(samples) else null
            if (bpm == null && key == null) return
            db.execute(
                "UPDATE tracks SET bpm = COALESCE(bpm, ?), musical_key = COALESCE(NULLIF(musical_key, ''), ?) WHERE id = ?",
                bpm?.toDouble(), key, trackId,
            )
            db.invalidate(LibrarySchema.TRACKS)
            return
        }
    }
}
