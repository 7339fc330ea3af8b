package com.velnoro.p3.data.analysis

import com.velnoro.p3.playback.audio.DecodedAudio
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Mono samples at [rate] samples a second. */
class MonoSamples(val data: FloatArray, val rate: Float)

/**
 * Tempo and key estimates from decoded audio: the tempo from the autocorrelation of an onset
 * envelope (spectral flux), the key from a chroma vector matched against the major and minor key
 * profiles (Krumhansl–Kessler).
 */
object AudioFeatures {
    private const val TARGET_RATE = 11025f
    private const val MAX_SECONDS = 120
    private const val MIN_BPM = 70.0
    private const val MAX_BPM = 180.0
    private val NOTE_NAMES = listOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")
    private val MAJOR = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val MINOR = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

    /** Up to the first two minutes of [audio], channels mixed, brought down to about 11 kHz. */
    fun monoSamples(audio: DecodedAudio): MonoSamples {
        val format = audio.format
        val channels = format.channels.coerceAtLeast(1)
        val step = (format.sampleRate / TARGET_RATE).roundToInt().coerceAtLeast(1)
        val out = FloatArray((MAX_SECONDS * format.sampleRate / step).toInt())
        val buffer = ByteArray(channels * 2 * 4096)
        var count = 0
        var sum = 0f
        var taken = 0
        while (count < out.size) {
            val read = audio.read(buffer)
            if (read < 0) break
            var i = 0
            while (i + channels * 2 <= read && count < out.size) {
                var frame = 0f
                for (c in 0 until channels) {
                    val lo = buffer[i + 2 * c].toInt()
                    val hi = buffer[i + 2 * c + 1].toInt()
                    frame += if (format.isBigEndian) ((lo shl 8) or (hi and 0xFF)).toShort().toFloat() else ((hi shl 8) or (lo and 0xFF)).toShort().toFloat()
                }
                // Averaging each run of [step] frames is the low-pass before the drop in rate.
                sum += frame / (channels * 32768f)
                if (++taken == step) {
                    out[count++] = sum / step
                    sum = 0f
                    taken = 0
                }
                i += channels * 2
            }
        }
        return MonoSamples(out.copyOf(count), format.sampleRate / step)
    }

    /** The tempo in beats a minute (one decimal), or null when the audio has no steady beat. */
    fun tempo(samples: MonoSamples): Float? {
        val size = 1024
        val hop = 128
        val frameRate = samples.rate / hop
        // Onset strength: how much the log spectrum rises from one frame to the next.
        val flux = ArrayList<Double>()
        val previous = DoubleArray(size / 2)
        forEachSpectrum(samples.data, size, hop) { spectrum ->
            var rise = 0.0
            for (b in spectrum.indices) {
                val level = ln1p(100 * spectrum[b])
                rise += (level - previous[b]).coerceAtLeast(0.0)
                previous[b] = level
            }
            flux += if (flux.isEmpty()) 0.0 else rise
        }
        val onset = DoubleArray(flux.size) { i ->
            val from = (i - 8).coerceAtLeast(0)
            val to = (i + 8).coerceAtMost(flux.size - 1)
            (flux[i] - (from..to).sumOf { flux[it] } / (to - from + 1)).coerceAtLeast(0.0)
        }
        val maxLag = (4 * 60 * frameRate / MIN_BPM).toInt() + 2
        if (onset.size <= maxLag) return null
        val acf = DoubleArray(maxLag + 1) { lag -> (0 until onset.size - lag).sumOf { onset[it] * onset[it + lag] } }
        if (acf[0] <= 0) return null
        fun at(lag: Double): Double {
            val i = floor(lag).toInt()
            return acf[i] + (acf[i + 1] - acf[i]) * (lag - i)
        }
        // A beat period shows in the autocorrelation at its first four multiples; a mild preference
        // for about 120 bpm settles between a tempo and its half or double.
        var best = 0.0
        var bestScore = 0.0
        var bpm = MIN_BPM
        while (bpm <= MAX_BPM) {
            val period = 60 * frameRate / bpm
            val octaves = ln(bpm / 120) / ln(2.0)
            val score = (1..4).sumOf { at(it * period) } * exp(-0.5 * octaves * octaves)
            if (score > bestScore) {
                bestScore = score
                best = bpm
            }
            bpm += 0.1
        }
        return if (bestScore < 0.1 * acf[0]) null else (best * 10).roundToInt() / 10f
    }

    /** The key, as "A" or "F#m", or null for silence. */
    fun key(samples: MonoSamples): String? {
        val size = 4096
        val chroma = DoubleArray(12)
        val binHz = samples.rate / size
        forEachSpectrum(samples.data, size, size) { spectrum ->
            for (b in spectrum.indices) {
                val hz = b * binHz
                if (hz < 65 || hz > 2100) continue
                val pitch = (12 * ln(hz / 440.0) / ln(2.0)).roundToInt() + 9
                chroma[((pitch % 12) + 12) % 12] += spectrum[b]
            }
        }
        if (chroma.all { it == 0.0 }) return null
        var best = ""
        var bestScore = Double.NEGATIVE_INFINITY
        for (tonic in 0 until 12) {
            for ((profile, suffix) in listOf(MAJOR to "", MINOR to "m")) {
                val score = correlation(chroma) { profile[(it - tonic + 12) % 12] }
                if (score > bestScore) {
                    bestScore = score
                    best = NOTE_NAMES[tonic] + suffix
                }
            }
        }
        return best
    }

    /**
     * How [samples] sound, as the share of their energy in each of [PROFILE_BANDS] bands spaced
     * evenly in pitch from 60 Hz to 5 kHz (the timbre), or null for silence. Tracks that sound
     * alike lie near each other.
     */
    fun soundProfile(samples: MonoSamples): DoubleArray? {
        val size = 2048
        val binHz = samples.rate / size
        val bands = DoubleArray(PROFILE_BANDS)
        val low = ln(60.0)
        val high = ln(minOf(5000.0, samples.rate / 2.0))
        forEachSpectrum(samples.data, size, size) { spectrum ->
            for (b in 1 until spectrum.size) {
                val place = (ln(b * binHz) - low) / (high - low)
                if (place < 0 || place >= 1) continue
                bands[(place * PROFILE_BANDS).toInt()] += spectrum[b] * spectrum[b]
            }
        }
        val total = bands.sum()
        if (total <= 0) return null
        return DoubleArray(PROFILE_BANDS) { sqrt(bands[it] / total) }
    }

    private const val PROFILE_BANDS = 12

    private fun correlation(x: DoubleArray, y: (Int) -> Double): Double {
        val meanX = x.average()
        val meanY = (0 until 12).sumOf(y) / 12
        var xy = 0.0
        var yy = 0.0
        var xx = 0.0
        for (i in 0 until 12) {
            val dx = x[i] - meanX
            val dy = y(i) - meanY
            xy += dx * dy
            xx += dx * dx
            yy += dy * dy
        }
        return xy / sqrt(xx * yy)
    }

    /** Hands on the magnitude spectrum of each Hann-windowed frame of [size] samples, [hop] apart (one reused array). */
    private fun forEachSpectrum(data: FloatArray, size: Int, hop: Int, use: (DoubleArray) -> Unit) {
        val window = DoubleArray(size) { 0.5 - 0.5 * cos(2 * PI * it / size) }
        val cosines = DoubleArray(size / 2) { cos(-2 * PI * it / size) }
        val sines = DoubleArray(size / 2) { sin(-2 * PI * it / size) }
        val re = DoubleArray(size)
        val im = DoubleArray(size)
        val spectrum = DoubleArray(size / 2)
        var start = 0
        while (start + size <= data.size) {
            for (i in 0 until size) {
                re[i] = data[start + i] * window[i]
                im[i] = 0.0
            }
            fft(re, im, cosines, sines)
            for (b in spectrum.indices) spectrum[b] = hypot(re[b], im[b])
            use(spectrum)
            start += hop
        }
    }

    /** In-place radix-2 FFT; the size is a power of two. */
    private fun fft(re: DoubleArray, im: DoubleArray, cosines: DoubleArray, sines: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        var len = 2
        while (len <= n) {
            val stride = n / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cosines[k * stride]
                    val wi = sines[k * stride]
                    val a = start + k
                    val b = a + len / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
            }
            len = len shl 1
        }
    }
}
