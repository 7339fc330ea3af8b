package com.velnoro.p3.data.analysis

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.playback.PlaybackEvents
import com.velnoro.p3.domain.playback.PlaybackMechanismPolicy
import com.velnoro.p3.domain.sound.AnalysisProgress
import com.velnoro.p3.domain.sound.AnalysisState
import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import com.velnoro.p3.domain.sound.SimilarTrack
import com.velnoro.p3.playback.audio.DecodedAudio
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The library's sound, for the inspector's similar tracks: each track with a file the player plays
 * is described once by [AudioFeatures.soundProfile] (kept while the program runs), and a track's
 * similar tracks are the library's tracks whose profiles lie nearest to its own. Asking about a
 * track runs the library's files not yet described through first, one at a time, counted in
 * [progress].
 */
class SoundSimilarity(
    private val tagRepository: TagRepository,
    private val db: LibraryDatabase,
    private val playbackEvents: PlaybackEvents,
) : GraphPlaybackFlows {
    private val profiles = ConcurrentHashMap<Long, DoubleArray>()
    private val failed = ConcurrentHashMap.newKeySet<Long>()
    private val progress = MutableStateFlow(AnalysisProgress())
    private val analysing = Mutex()

    override fun progress(): StateFlow<AnalysisProgress> = progress.asStateFlow()

    override fun analysisFlow(track: Track2): Flow<AnalysisState> = flow {
        if (filesOf(track).isEmpty()) return@flow emit(AnalysisState.NotSupported)
        // Another track's analysis holding the files makes this one wait its turn.
        emit(AnalysisState.AnalysisInProgress(isActive = !analysing.isLocked))
        val others = analysing.withLock {
            val own = profileOf(track) ?: return@withLock null
            val others = tagRepository.getTracksByIds(db.trackDao.getLibraryTracks().map { it.id })
                .values.filter { it.id != track.id && filesOf(it).isNotEmpty() }
            others.forEachIndexed { done, other ->
                progress.value = AnalysisProgress(done, others.size, isAnalyzing = true)
                profileOf(other)
            }
            progress.value = AnalysisProgress(others.size, others.size, isAnalyzing = false)
            own to others
        } ?: return@flow emit(AnalysisState.AnalysisFailed)
        val (own, candidates) = others
        val nearest = candidates.mapNotNull { other -> profiles[other.id]?.let { other to distance(own, it) } }
            .sortedBy { it.second }
            .take(MAX_SIMILAR)
        emit(AnalysisState.SimilarTracksReady(nearest.map { (other, _) -> SimilarTrack(other, isUnexpected = !related(track, other)) }))
    }.flowOn(Dispatchers.IO)

    private fun filesOf(track: Track2): List<String> =
        playbackEvents.sourcesFor(track).filter { PlaybackMechanismPolicy.isFile(it.mechanism) }.map { it.url }

    /** The track's profile from the first of its files that decodes; null when none does. */
    private fun profileOf(track: Track2): DoubleArray? {
        profiles[track.id]?.let { return it }
        if (track.id in failed) return null
        val profile = filesOf(track).firstNotNullOfOrNull { address ->
            runCatching { DecodedAudio.open(address).use { AudioFeatures.soundProfile(AudioFeatures.monoSamples(it)) } }.getOrNull()
        }
        if (profile == null) failed += track.id else profiles[track.id] = profile
        return profile
    }

    private fun distance(a: DoubleArray, b: DoubleArray): Double = a.indices.sumOf { (a[it] - b[it]) * (a[it] - b[it]) }

    /** The two share a list or an artist. */
    private fun related(track: Track2, other: Track2): Boolean =
        track.tags.any { tag -> other.tags.any { it.id == tag.id } } ||
            track.info.artists.any { artist -> other.info.artists.any { it.name.equals(artist.name, ignoreCase = true) } }

    private companion object {
        const val MAX_SIMILAR = 5
    }
}
