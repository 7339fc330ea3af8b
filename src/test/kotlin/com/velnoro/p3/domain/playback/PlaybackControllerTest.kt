package com.velnoro.p3.domain.playback

import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackInfo
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification
import com.velnoro.p3.playback.audio.SilentAudioSink
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlaybackControllerTest {
    private val folder = Files.createTempDirectory("playback").toFile()
    private val source = Source.File.LocalFolder(1, "Music", folder.path)

    /** A silent 16-bit stereo WAV of [seconds]. */
    private fun wav(name: String, seconds: Double): File {
        val format = AudioFormat(8000f, 16, 2, true, false)
        val frames = (8000 * seconds).toLong()
        val bytes = ByteArray((frames * format.frameSize).toInt())
        val file = File(folder, name)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, frames), AudioFileFormat.Type.WAVE, file)
        return file
    }

    private fun track(vararg files: String) = Track2(
        id = 7,
        sources = files.map { TrackSource(source, it) },
        info = TrackInfo("Song", listOf(Artist("Band"))),
    )

    private fun waitFor(controller: PlaybackController, what: String, condition: (PlaybackSnapshot) -> Boolean): PlaybackSnapshot {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            val snapshot = controller.playbackState.value
            if (condition(snapshot)) return snapshot
            Thread.sleep(20)
        }
        error("Timed out waiting for $what: ${controller.playbackState.value}")
    }

    @Test
    fun `play, pause, seek and the end move the position through the stand-in sink`() {
        wav("song.wav", 2.0)
        val controller = PlaybackController(openSink = ::SilentAudioSink)
        val track = track("song.wav")
        controller.play(track, PlaybackEvents.create().sourcesFor(track))

        val playing = waitFor(controller, "position") { it.isPlaying && it.positionMs >= 200 }
        assertEquals(2_000, playing.durationMs)
        assertEquals(track, playing.track)

        controller.pause()
        Thread.sleep(150)
        val paused = controller.playbackState.value.positionMs
        Thread.sleep(400)
        assertFalse(controller.playbackState.value.isPlaying)
        assertEquals(paused, controller.playbackState.value.positionMs)

        controller.seekTo(1_500)
        assertEquals(1_500, controller.playbackState.value.positionMs)
        controller.resume()
        val ended = waitFor(controller, "end") { it.isCompleted }
        assertFalse(ended.isPlaying)
        assertEquals(2_000, ended.positionMs)

        controller.stop()
        assertNull(controller.playbackState.value.track)
    }

    @Test
    fun `a missing file falls back to the next source, and when none plays the first failure is reported`() {
        wav("second.wav", 0.5)
        val controller = PlaybackController(openSink = ::SilentAudioSink)
        val fallback = track("gone.wav", "second.wav")
        controller.play(fallback, PlaybackEvents.create().sourcesFor(fallback))
        val playing = waitFor(controller, "fallback") { it.isPlaying }
        assertEquals("second.wav", playing.trackSource?.idAtSource)

        File(folder, "noise.wav").writeText("not audio")
        val broken = track("gone.wav", "noise.wav")
        controller.play(broken, PlaybackEvents.create().sourcesFor(broken))
        val failed = waitFor(controller, "failure") { it.failurePath != null }
        assertEquals(PlayerLoadFailureClassification.FILE_MISSING, failed.failureClassification)
        assertEquals(File(folder, "gone.wav").path, failed.failurePath)
        assertFalse(failed.isPlaying)

        val undecodable = track("noise.wav")
        controller.play(undecodable, PlaybackEvents.create().sourcesFor(undecodable))
        assertEquals(
            PlayerLoadFailureClassification.DECODE_UNSUPPORTED,
            waitFor(controller, "decode failure") { it.failurePath != null }.failureClassification,
        )
        assertTrue(controller.playbackState.value.failureMessage!!.isNotBlank())
    }
}
