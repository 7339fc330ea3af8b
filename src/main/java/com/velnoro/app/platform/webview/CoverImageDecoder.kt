/*
 * Reads artwork bytes through ArtworkLoader, decodes them with Skia and shrinks anything larger
 * than 96 px on its longer edge onto a raster surface. Read failures and decode failures are each
 * logged and become null, while coroutine cancellation is rethrown so callers stop cleanly. A
 * dispatcher limited to four parallel tasks is exposed for callers to run decodes on.
 */
package com.velnoro.app.platform.webview

import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Decodes artwork (file paths or remote URLs) into Skia [Image] handles for
 * the flow-field background, scaled down to [TARGET_DIMENSION] px max on the
 * longest edge.
 *
 * A failed read or decode is logged and returns null.
 */
object CoverImageDecoder {
    private const val TARGET_DIMENSION = 96

    private const val MAX_DECODED_INPUT_BYTES = 32L * 1024 * 1024

    /**
     * Caps concurrent work on this dispatcher at four; decodeArtwork does not switch to it itself.
     */
    val decodeDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(4)

    suspend fun decodeArtwork(artwork: String): Image? {
        val bytes = try {
            ArtworkLoader.loadArtwork(artwork)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown so that cancellation is not logged as a read failure and swallowed.
            throw e
        } catch (e: Exception) {
            AppLogger.get().log("FlowFieldArtworkDecode") {
                "Failed to read flow-field cover: $artwork — ${e.message}"
            }
            null
        } ?: return null

        return decodeImage(artwork, bytes)
    }

    private fun decodeImage(artwork: String, bytes: ByteArray): Image? {
        return try {
            if (bytes.size > MAX_DECODED_INPUT_BYTES) {
                return null
            }

            val original = Image.makeFromEncoded(bytes)
            // Images already within 96 px on both edges are returned as decoded, without a copy.
            if (original.width <= TARGET_DIMENSION && original.height <= TARGET_DIMENSION) {
                original
            } else {
                // Example: 400x200 gives scale 0.24, so 96x48; a 1000x3 strip truncates to height
                // 0, which is raised to 1.
                val scale = TARGET_DIMENSION.toFloat() / maxOf(original.width, original.height)
                val scaledWidth = (original.width * scale).toInt().coerceAtLeast(1)
                val scaledHeight = (original.height * scale).toInt().coerceAtLeast(1)
                val surface = Surface.makeRasterN32Premul(scaledWidth, scaledHeight)
                try {
                    surface.canvas.drawImageRect(
                        original,
                        Rect.makeWH(original.width.toFloat(), original.height.toFloat()),
                        Rect.makeWH(scaledWidth.toFloat(), scaledHeight.toFloat()),
                    )
                    // The snapshot outlives the surface, which is closed in finally; the full-size
                    // original is released once the copy exists.
                    surface.makeImageSnapshot().also { original.close() }
                } finally {
                    surface.close()
                }
            }
        } catch (e: Throwable) {
            AppLogger.get().log("FlowFieldArtworkDecode") {
                "Failed to decode flow-field cover: $artwork — ${e.message}"
            }
            null
        }
    }
}

/** The flow-field background's decoder, as its image cache reaches it. */
suspend fun decodeFlowFieldCoverImage(artwork: String): Image? = CoverImageDecoder.decodeArtwork(artwork)

val dispatcher: CoroutineDispatcher get() = CoverImageDecoder.decodeDispatcher
