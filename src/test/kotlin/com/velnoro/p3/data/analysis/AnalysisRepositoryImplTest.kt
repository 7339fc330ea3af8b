package com.velnoro.p3.data.analysis

import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.playback.PlaybackEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AnalysisRepositoryImplTest {
    @Test
    fun aClickTrackOverAChordGetsItsTempoAndKey() {
        val stored = analyze(TrackEntity(title = "Clicks"))
        assertTrue(kotlin.math.abs(stored.bpm!! - 128f) <= 0.5f, "bpm ${stored.bpm}")
        assertEquals("Am", stored.musicalKey)
    }

    @Test
    fun whatTheTrackHasIsKept() {
        val stored = analyze(TrackEntity(title = "Clicks", musicalKey = "F"))
        assertTrue(kotlin.math.abs(stored.bpm!! - 128f) <= 0.5f, "bpm ${stored.bpm}")
        assertEquals("F", stored.musicalKey)
    }

    /** Analyses [track], a folder's WAV file of clicks at 128 bpm over an A minor chord, as the program's scope runs it. */
    private fun analyze(track: TrackEntity): TrackEntity = runBlocking {
        val folder = Files.createTempDirectory("analysis").toFile()
        writeClicksOverChord(File(folder, "clicks.wav"))
        LibraryDatabase(File(folder, "library.db")).use { db ->
            val source = db.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = folder.path))
            val id = db.trackDao.insert(track)
            db.trackDao.insertSourceTrack(SourceTrackEntity(trackId = id, sourceId = source, idAtSource = "clicks.wav"))
            val job = SupervisorJob()
            AnalysisRepositoryImpl(TagRepositoryImpl(db), db, PlaybackEvents.create(), CoroutineScope(job)).analyze(id)
            job.children.toList().joinAll()
            db.trackDao.getById(id)!!
        }.also { folder.deleteRecursively() }
    }

    private fun writeClicksOverChord(file: File) {
        val rate = 22050f
        val samples = FloatArray((rate * 30).toInt())
        val chord = listOf(220.0, 261.63, 329.63)
        for (i in samples.indices) {
            val t = i / rate.toDouble()
            samples[i] = 0.08f * chord.sumOf { f -> (1..4).sumOf { h -> sin(2 * PI * f * h * t) / h } }.toFloat()
        }
        val random = Random(7)
        val beat = rate * 60 / 128
        var start = 0.0
        while (start < samples.size) {
            for (i in 0 until 200) {
                val at = start.toInt() + i
                if (at < samples.size) samples[at] += (0.6 * exp(-i / 40.0) * (random.nextDouble() * 2 - 1)).toFloat()
            }
            start += beat
        }
        val bytes = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, s ->
            val v = (s.coerceIn(-1f, 1f) * 32767).toInt()
            bytes[2 * i] = v.toByte()
            bytes[2 * i + 1] = (v shr 8).toByte()
        }
        val format = AudioFormat(rate, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, samples.size.toLong()), AudioFileFormat.Type.WAVE, file)
    }
}
