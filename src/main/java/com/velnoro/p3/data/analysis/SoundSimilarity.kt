package com.velnoro.p3.data.analysis

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldComputationState
import com.velnoro.p3.domain.graph.flowfield.FlowFieldPoint
import com.velnoro.p3.domain.playback.PlaybackEvents
import com.velnoro.p3.domain.playback.PlaybackMechanism
import com.velnoro.p3.domain.playback.PlaybackMechanismPolicy
import com.velnoro.p3.domain.sound.AnalysisProgress
import com.velnoro.p3.domain.sound.AnalysisState
import com.velnoro.p3.domain.sound.GraphAudioControl
import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import com.velnoro.p3.domain.sound.PlaybackFlag
import com.velnoro.p3.domain.sound.SimilarTrack
import com.velnoro.p3.domain.sound.SoundSimilarityAnalyzer
import com.velnoro.p3.playback.audio.DecodedAudio
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The library's sound, for the inspector's similar tracks: each track with a file the player plays
 * is described once by [AudioFeatures.soundProfile] (kept while the program runs), and a track's
 * similar tracks are the library's tracks whose profiles lie nearest to its own. Asking about a
 * track runs the library's files not yet described through first, one at a time, counted in
 * [progress].
 *
 * The library's sound map ([artifactState]) is worked on in [scope] while it is shown: the library's
 * files are described, and once [MIN_ON_MAP] are, each is placed by its profile's brightness (the
 * mean of its bands, low to high, across) and width (how far its energy spreads around that mean,
 * up), so that tracks that sound alike lie near each other.
 * The developer options' runs ([SoundSimilarityAnalyzer]) work in [scope] over the same profiles.
 */
class SoundSimilarity(
    private val tagRepository: TagRepository,
    private val db: LibraryDatabase,
    private val playbackEvents: PlaybackEvents,
    private val scope: CoroutineScope,
    private val playbackFlag: PlaybackFlag,
) : GraphPlaybackFlows, GraphAudioControl, SoundSimilarityAnalyzer {
    private val profiles = ConcurrentHashMap<Long, DoubleArray>()
    private val failed = ConcurrentHashMap.newKeySet<Long>()
    private val progress = MutableStateFlow(AnalysisProgress())
    private val analysing = Mutex()

    override fun progress(): StateFlow<AnalysisProgress> = progress.asStateFlow()

    override val analysisState: StateFlow<AnalysisProgress> get() = progress()

    override fun trackFlowFor(trackId: Long): Flow<List<Long>> = flow {
        val track = tagRepository.getTrackById(trackId) ?: return@flow emit(emptyList())
        emitAll(analysisFlow(track).map { state -> (state as? AnalysisState.SimilarTracksReady)?.tracks?.map { it.track.id }.orEmpty() })
    }

    private val artifact = MutableStateFlow<FlowFieldArtifact?>(null)
    override val artifactState: StateFlow<FlowFieldArtifact?> = artifact.asStateFlow()
    private val status = MutableStateFlow<FlowFieldComputationState>(FlowFieldComputationState.Idle)
    override val statusState: StateFlow<FlowFieldComputationState> = status.asStateFlow()
    private val shown = MutableStateFlow(false)
    private val rebuilds = MutableStateFlow(0)
    private val playingTrack = MutableStateFlow<Long?>(null)

    init {
        scope.launch {
            combine(shown, rebuilds) { on, _ -> on }.collectLatest { on -> if (on) buildMap() }
        }
        // The track playing is described while it plays, ahead of the library's other files.
        scope.launch(Dispatchers.IO) {
            combine(playbackFlag.enabled, playingTrack) { on, id -> id.takeIf { on } }.collectLatest { id ->
                val track = id?.takeIf { !profiles.containsKey(it) }?.let { tagRepository.getTrackById(it) } ?: return@collectLatest
                analysing.withLock { profileOf(track) }
            }
        }
    }

    override fun setTrackId(trackId: Long) {
        playingTrack.value = trackId
    }

    override fun rebuild() {
        rebuilds.value++
    }

    override fun setPlaying(playing: Boolean) {
        shown.value = playing
    }

    private suspend fun buildMap() {
        status.value = FlowFieldComputationState.Computing
        try {
            artifact.value = withContext(Dispatchers.IO) {
                val tracks = analysing.withLock {
                    val tracks = tagRepository.getTracksByIds(db.trackDao.getLibraryTracks().map { it.id })
                        .values.filter { filesOf(it).isNotEmpty() }
                    tracks.forEachIndexed { done, track ->
                        progress.value = AnalysisProgress(done, tracks.size, isAnalyzing = true)
                        status.value = FlowFieldComputationState.Active(done, tracks.size)
                        profileOf(track)
                    }
                    progress.value = AnalysisProgress(tracks.size, tracks.size, isAnalyzing = false)
                    tracks
                }
                val described = tracks.mapNotNull { track -> profiles[track.id]?.let { track.id to it } }
                if (described.size < MIN_ON_MAP) null else FlowFieldArtifact(place(described), emptyList(), emptyList())
            }
            status.value = FlowFieldComputationState.Ready
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status.value = FlowFieldComputationState.Failed(e.message ?: "The library's sound could not be read")
        }
    }

    /** Each track at its profile's brightness (across) and width (up), spread by a small offset from its id. */
    private fun place(described: List<Pair<Long, DoubleArray>>): List<FlowFieldPoint> {
        val size = 0.5 + SPACING * sqrt(described.size.toDouble())
        return described.map { (id, profile) ->
            val energy = profile.map { it * it }
            val mean = energy.indices.sumOf { it * energy[it] }
            val width = sqrt(energy.indices.sumOf { (it - mean) * (it - mean) * energy[it] })
            val bands = profile.size - 1.0
            val spread = (id * 2654435761L).mod(1000L) / 1000.0
            FlowFieldPoint(
                id.toString(),
                (mean / bands - 0.5) * 2 * size + SPACING * (spread - 0.5),
                -(width / (bands / 2) - 0.5) * 2 * size + SPACING * ((spread * 7).mod(1.0) - 0.5),
            )
        }
    }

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

    private val result = MutableStateFlow(SoundSimilarityAnalyzer.Result())
    private var run: Job? = null

    override fun resultFlow(): StateFlow<SoundSimilarityAnalyzer.Result> = result.asStateFlow()

    /** A library track with a file, picked at random, and the tracks that sound most like it. */
    override fun analyzeSample() = start("Analyzing a sample…") {
        val sample = libraryTracks().filter { filesOf(it).isNotEmpty() }.randomOrNull()
            ?: return@start "No track in the library has a file to analyze."
        when (val state = analysisFlow(sample).last()) {
            is AnalysisState.SimilarTracksReady ->
                "Like ${sample.info.title}: " + state.tracks.joinToString { it.track.info.title }.ifEmpty { "nothing else analyzed" }
            else -> "${sample.info.title} could not be analyzed."
        }
    }

    /**
     * The tracks that have both a file here and a service's stream at a web address (a preview):
     * each preview is described as the files are, and it matches when its own track's file is the
     * nearest of the library's files.
     */
    override fun comparePreviewsWithFiles() = start("Comparing previews with files…") {
        val tracks = libraryTracks()
        val files = tracks.filter { track -> playbackEvents.sourcesFor(track).any { it.mechanism == PlaybackMechanism.FILE } }
            .mapNotNull { track -> profileOf(track)?.let { track.id to it } }
        val pairs = tracks.filter { track -> files.any { it.first == track.id } }.mapNotNull { track ->
            playbackEvents.sourcesFor(track).firstOrNull { it.mechanism != PlaybackMechanism.FILE && PlaybackMechanismPolicy.isFile(it.mechanism) }
                ?.let { track to it.url }
        }
        if (pairs.isEmpty()) return@start "No track has both a file and a preview."
        val matched = pairs.count { (track, url) ->
            val profile = runCatching { DecodedAudio.open(url).use { AudioFeatures.soundProfile(AudioFeatures.monoSamples(it)) } }.getOrNull()
            profile != null && files.minByOrNull { distance(profile, it.second) }?.first == track.id
        }
        "$matched of ${pairs.size} previews sound most like their own file."
    }

    override fun cancel() {
        run?.cancel()
        result.value = SoundSimilarityAnalyzer.Result(bottomNote = "Stopped.")
    }

    private fun start(note: String, work: suspend () -> String) {
        run?.cancel()
        result.value = SoundSimilarityAnalyzer.Result(isRunning = true, topNote = note)
        run = scope.launch(Dispatchers.IO) {
            val outcome = runCatching { work() }.getOrElse { if (it is CancellationException) throw it else "Failed: ${it.message}" }
            result.value = SoundSimilarityAnalyzer.Result(bottomNote = outcome)
        }
    }

    private suspend fun libraryTracks(): List<Track2> =
        tagRepository.getTracksByIds(db.trackDao.getLibraryTracks().map { it.id }).values.toList()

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

        /** The sound map shows once this many tracks are described (SoundMapNotReady tells so). */
        const val MIN_ON_MAP = 20

        /** About the distance between neighbouring tracks, in the map's world units. */
        const val SPACING = 0.1
    }
}
