package com.velnoro.p3.playback.audio

import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.UnknownHostException
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException

/** Why an audio file or stream could not be opened, sorted as the player bar tells it. */
class AudioLoadException(
    val classification: PlayerLoadFailureClassification,
    message: String,
    /** For [PlayerLoadFailureClassification.FOLDER_ACCESS_NEEDED]: the folder the user must allow. */
    val folder: String? = null,
    /** The server that did not answer, when that was the failure. */
    val unreachableUrl: String? = null,
) : Exception(message)

/**
 * An audio file on this machine or at a web address, decoded to 16-bit PCM frames. The decoders
 * are Java Sound's (WAV, AIFF, AU) and those that served packages add to it through its service
 * providers (MP3, FLAC).
 */
class DecodedAudio private constructor(
    private val stream: AudioInputStream,
    /** 0 when the file does not tell its length. */
    val durationMs: Long,
) : Closeable {
    val format: AudioFormat get() = stream.format

    /** Reads whole frames into [buffer]; -1 at the end. */
    fun read(buffer: ByteArray): Int {
        val frameSize = format.frameSize.coerceAtLeast(1)
        val wanted = buffer.size - buffer.size % frameSize
        var filled = 0
        while (filled < wanted) {
            val n = stream.read(buffer, filled, wanted - filled)
            if (n < 0) break
            filled += n
        }
        return if (filled == 0) -1 else filled - filled % frameSize
    }

    /** Moves [ms] milliseconds on from where the stream is; returns the frames passed. */
    fun skipMillis(ms: Long): Long {
        val frames = (ms * format.frameRate / 1000).toLong()
        var remaining = frames * format.frameSize
        val scratch = ByteArray(64 * 1024)
        while (remaining > 0) {
            val n = stream.read(scratch, 0, minOf(remaining, scratch.size.toLong()).toInt())
            if (n < 0) break
            remaining -= n
        }
        return frames - remaining / format.frameSize
    }

    override fun close() = stream.close()

    companion object {
        fun open(address: String): DecodedAudio {
            val isWebAddress = address.startsWith("http://") || address.startsWith("https://")
            val source = try {
                if (isWebAddress) openUrl(address) else openFile(File(address))
            } catch (e: UnsupportedAudioFileException) {
                throw AudioLoadException(PlayerLoadFailureClassification.DECODE_UNSUPPORTED, e.message ?: "Unsupported audio format")
            }
            val pcm = try {
                toPcm(source)
            } catch (e: IllegalArgumentException) {
                source.close()
                throw AudioLoadException(PlayerLoadFailureClassification.DECODE_UNSUPPORTED, e.message ?: "No decoder for ${source.format}")
            }
            val frames = pcm.frameLength
            val durationMs = when {
                frames > 0 -> (frames * 1000 / pcm.format.frameRate).toLong()
                !isWebAddress -> fileDurationMs(File(address))
                else -> 0L
            }
            return DecodedAudio(pcm, durationMs)
        }

        private fun openFile(file: File): AudioInputStream {
            if (!file.exists()) {
                // A folder that is there but can't be listed hides its files: that is an access question.
                val parent = file.parentFile
                if (parent != null && parent.exists() && !parent.canRead()) {
                    throw AudioLoadException(PlayerLoadFailureClassification.FOLDER_ACCESS_NEEDED, "No access to ${parent.path}", folder = parent.path)
                }
                throw AudioLoadException(PlayerLoadFailureClassification.FILE_MISSING, "File not found: ${file.path}")
            }
            if (!file.canRead()) {
                throw AudioLoadException(PlayerLoadFailureClassification.FOLDER_ACCESS_NEEDED, "No access to ${file.path}", folder = file.parentFile?.path)
            }
            return try {
                AudioSystem.getAudioInputStream(file)
            } catch (e: IOException) {
                throw AudioLoadException(PlayerLoadFailureClassification.UNKNOWN, e.message ?: "Can't read ${file.path}")
            }
        }

        private fun openUrl(address: String): AudioInputStream = try {
            AudioSystem.getAudioInputStream(BufferedInputStream(URI(address).toURL().openStream()))
        } catch (e: IOException) {
            val unreachable = (e is ConnectException || e is UnknownHostException).let { if (it) serverOf(address) else null }
            throw AudioLoadException(PlayerLoadFailureClassification.UNKNOWN, e.message ?: "Can't open $address", unreachableUrl = unreachable)
        }

        private fun serverOf(address: String): String = address.substringAfter("://").substringBefore('/')

        /** Compressed formats are converted to signed 16-bit PCM, which every sound device plays. */
        private fun toPcm(source: AudioInputStream): AudioInputStream {
            val base = source.format
            if (base.encoding == AudioFormat.Encoding.PCM_SIGNED && base.sampleSizeInBits == 16) return source
            val channels = base.channels.coerceAtLeast(1)
            val target = AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.sampleRate, 16, channels, channels * 2, base.sampleRate, false)
            return AudioSystem.getAudioInputStream(target, source)
        }

        private fun fileDurationMs(file: File): Long = runCatching {
            ((AudioSystem.getAudioFileFormat(file).properties()["duration"] as? Long) ?: 0L) / 1000
        }.getOrDefault(0L)
    }
}
