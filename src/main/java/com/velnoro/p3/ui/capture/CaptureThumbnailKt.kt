/*
 * Shows a small Compose thumbnail for a remote capture image. The composable resolves the source
 * URL, then starts a delayed download in a coroutine scope owned by a DisposableEffect. It
 * switches between a loading box, a failure box and the decoded image, based on two state holders.
 * decodeThumbnail fetches the bytes through downloadBytes and shrinks the image with Skia when
 * either side exceeds maxSize. All remembered state is keyed on url, referer and maxSize, so
 * changing any of them resets the bitmap and the failure flag.
 */
package com.velnoro.p3.ui.capture

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.Surface
import kotlin.math.max

/**
 * Thumbnail for a remote capture image.
 *
 * Waits 80 ms, then downloads the image on an IO coroutine, scales it down to fit
 * inside [maxSize] pixels and renders it via Skia → ImageBitmap.
 * Shows a placeholder box while loading and another one when loading fails.
 */
@Composable
public fun CaptureRemoteThumbnail(
    url             : String,
    referer         : String?,
    contentDescription: String,
    modifier        : Modifier = Modifier,
    scale           : ContentScale = ContentScale.Crop,
    maxSize         : Int = 96,
    ) {
    // The key joins all three inputs, for example "a.png|null@96" when there is no referer, so a
    // change to any of them discards the old bitmap and failure state.
    val key         = "$url|$referer@$maxSize"
    val resolvedUrl = remember(key) { resolveSourceUrl(url = url, referer = referer) }
    val bitmapState = remember(key) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    val failedState = remember(key) { mutableStateOf(false) }

    // When the key or resolved URL changes, the previous effect is disposed, which cancels its
    // scope before a new download starts.
    DisposableEffect(key, resolvedUrl) {
        // With no resolvable URL there is nothing to fetch, so the failure placeholder shows at
        // once and the disposer has nothing to cancel.
        if (resolvedUrl == null) {
            failedState.value = true
            return@DisposableEffect object : DisposableEffectResult { override fun dispose() {} }
        }
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        scope.launch {
            // If the thumbnail leaves composition within these 80 ms, dispose cancels the scope
            // before any network request is made.
            delay(80)
            try {
                bitmapState.value = decodeThumbnail(resolvedUrl, referer, maxSize)
            } catch (e: CancellationException) {
                throw CancellationException()
            } catch (e: Exception) {
                AppLogger.shared().warn("CaptureRemoteThumbnail") {
                    "Failed to load capture thumbnail: $resolvedUrl — ${e.message}"
                }
                failedState.value = true
            }
        }
        object : DisposableEffectResult {
            override fun dispose() { scope.cancel() }
        }
    }

    // A loaded bitmap takes precedence over the failure flag; the tone7 box is only the loading
    // placeholder.
    val image = bitmapState.value
    if (image != null) {
        Image(
            bitmap  = image,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = scale,
        )
    } else if (failedState.value) {
        Box(modifier.background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone3))
    } else {
        Box(modifier.background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone7))
    }
}

/**
 * At most four downloads and decodes run at the same time on IO threads.
 */
private val imageDispatcher = Dispatchers.IO.limitedParallelism(4)

/**
 * Downloads [url] and decodes it into an ImageBitmap, scaled to fit inside a
 * [maxSize] × [maxSize] pixel square when it is larger.
 */
private suspend fun decodeThumbnail(url: String, referer: String?, maxSize: Int): ImageBitmap =
    withContext(imageDispatcher) {
        val bytes  = downloadBytes(url, referer)
        val codec  = SkiaImage.makeFromEncoded(bytes)
        // Scale down to fit inside [maxSize].
        if (maxSize > 0 && (codec.width > maxSize || codec.height > maxSize)) {
            // For example, a 400×200 image with maxSize 96 gives ratio 0.24 and a 96×48 result.
            val ratio = maxSize.toFloat() / max(codec.width, codec.height)
            // The minimum of 1 avoids a zero-sized surface for very thin images: 1000×5 at 96
            // gives a height of 0.48, which truncates to 0 and is raised to 1.
            val w     = (codec.width  * ratio).toInt().coerceAtLeast(1)
            val h     = (codec.height * ratio).toInt().coerceAtLeast(1)
            val surf  = Surface.makeRasterN32Premul(w, h)
            surf.canvas.drawImageRect(
                codec,
                org.jetbrains.skia.Rect.makeWH(codec.width.toFloat(), codec.height.toFloat()),
                org.jetbrains.skia.Rect.makeWH(w.toFloat(), h.toFloat()),
            )
            surf.makeImageSnapshot().toComposeImageBitmap()
        } else {
            // No resizing happens when maxSize is zero or negative, or when the image already
            // fits.
            codec.toComposeImageBitmap()
        }
    }

/**
 * Downloads a URL using the JVM URLConnection API, sending the resolved Referer
 * when there is one.
 */
public fun downloadBytes(url: String, referer: String?): ByteArray {
    val conn = (java.net.URI(url).toURL().openConnection() as java.net.HttpURLConnection).apply {
        requestMethod   = "GET"
        connectTimeout  = 15_000
        readTimeout     = 15_000
        setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (compatible; ThumbFetcher/1.0; +https://fetcher.example)",
        )
        setRequestProperty("Accept", "image/*,*/*")
        // The Referer header is set only when referer() returns a value.
        referer(url, referer)?.let { setRequestProperty("Referer", it) }
    }
    conn.connect()
    val status = conn.responseCode
    // A non-2xx status throws IllegalStateException, which the composable catches and turns into
    // the failure placeholder.
    if (status !in 200..299) {
        conn.disconnect()
        error("HTTP ${conn.responseCode} for $url")
    }
    // use closes the input stream after reading, and only then is the connection disconnected.
    return conn.inputStream.use { it.readBytes() }.also { conn.disconnect() }
}
