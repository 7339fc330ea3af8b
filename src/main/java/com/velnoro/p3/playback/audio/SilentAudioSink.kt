package com.velnoro.p3.playback.audio

import javax.sound.sampled.AudioFormat

/**
 * Stand-in for the sound device (a device is not rebuilt here): where the machine has none, this
 * takes the decoded samples and lets them pass at the pace they would play, so the player's
 * position moves on as it would with sound. Nothing is heard.
 */
class SilentAudioSink(format: AudioFormat) : AudioSink {
    private val bytesPerSecond = (format.frameRate * format.frameSize).toDouble().coerceAtLeast(1.0)

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        Thread.sleep((length * 1000.0 / bytesPerSecond).toLong())
    }

    override fun pause() {}

    override fun resume() {}

    override fun flush() {}

    override fun drain() {}

    override fun close() {}
}
