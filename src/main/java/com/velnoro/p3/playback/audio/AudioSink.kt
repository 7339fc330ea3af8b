package com.velnoro.p3.playback.audio

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

/** Where the file player's decoded samples go: the sound device, or [SilentAudioSink] where there is none. */
interface AudioSink {
    /** Takes [length] bytes of whole frames; blocks about as long as they take to play. */
    fun write(bytes: ByteArray, offset: Int, length: Int)

    fun pause()

    fun resume()

    /** Drops what is buffered and not yet heard (after a seek). */
    fun flush()

    /** Waits until what was written has been heard. */
    fun drain()

    fun close()

    companion object {
        /**
         * The sound device's line for [format]; [SilentAudioSink] when this machine has no sound
         * device that plays it. A device that is there but can't be opened throws
         * LineUnavailableException.
         */
        fun open(format: AudioFormat): AudioSink {
            val info = DataLine.Info(SourceDataLine::class.java, format)
            if (!AudioSystem.isLineSupported(info)) return SilentAudioSink(format)
            val line = AudioSystem.getLine(info) as SourceDataLine
            line.open(format)
            line.start()
            return LineAudioSink(line)
        }
    }
}

private class LineAudioSink(private val line: SourceDataLine) : AudioSink {
    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        line.write(bytes, offset, length)
    }

    override fun pause() = line.stop()

    override fun resume() = line.start()

    override fun flush() = line.flush()

    override fun drain() = line.drain()

    override fun close() = line.close()
}
