/*
 * Caches 96-pixel circular sprites made from cover art, keyed by URI, and hands them to a renderer
 * that polls loadImage. removeImage starts a decode on the dispatcher, with at most six decodes
 * running at once. Each result either enters the LRU map with its byte cost or records a failure
 * time, and onSpriteReady then prompts a redraw. URIs that failed fall back to getImage: the
 * current image, or a lazily drawn filled circle. setImageAsync turns any image into the current
 * sprite through the same limit.
 */
package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.ui.graphics.toArgb
import com.velnoro.app.platform.webview.decodeFlowFieldCoverImage
import com.velnoro.app.platform.webview.dispatcher
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.impl.use

/**
 * Bounded decoded-image cache for the Flow Field.
 * Decodes cover art through a bounded queue and stores prepared circular
 * sprites, evicting least-recently-used entries once [maxBytes] is exceeded.
 *
 * The [current] image is set through [setCurrentImage] or [setImageAsync].
 */
class CoverImageCache(
    private val scope: CoroutineScope,
    private val onSpriteReady: () -> Unit,
    private val maxBytes: Long = 32L * 1024 * 1024,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val decode: suspend (String) -> Image? = ::decodeFlowFieldCoverImage,
) : ImageSource {
    companion object {
        private val ACTIVE_COLOR = DesignColors.AccentTheme.AccentPrimary.instance.tone2.toArgb()
        private val FALLBACK_COLOR = DesignColors.ContrastTheme.ContrastPrimary.instance.tone3.toArgb()
    }

    private class Entry(
        val image: Image,
        val bytes: Long,
    )

    // Iteration order runs from least to most recently used, because loadImage re-inserts on each
    // hit; evict depends on this order.
    private val entries = LinkedHashMap<String, Entry>()

    private var totalBytes = 0L

    // Holds URIs whose decode is in flight, so repeated requests for the same URI launch no second
    // job.
    private val pending = hashSetOf<String>()

    // Failure time per URI, read from now(), which blocks retries and makes loadImage return
    // getImage.
    private val failedAt = hashMapOf<String, Long>()

    private var current: Image? = null

    private var fallback: Image? = null

    // Separate from fallback, so a null result from makeFallbackImage is not rebuilt on every
    // call.
    private var fallbackReady = false

    private val loadLimit = Semaphore(6)

    // Shared by every makeCircleSprite call, which sets its stroke width each time.
    private val paint =
        Paint().apply {
            isAntiAlias = true
            mode = PaintMode.STROKE
            color = ACTIVE_COLOR
        }

    /**
     * Returns the cached sprite for [uri] and moves it to the most-recently-used end.
     * Returns the current or fallback image if decoding [uri] failed, otherwise null.
     */
    override fun loadImage(uri: String): Image? {
        entries.remove(uri)?.let { entry ->
            entries[uri] = entry
            return entry.image
        }
        if (uri in failedAt) return getImage()

        // Also null while a decode is pending, so the caller draws nothing yet.
        return null
    }

    override fun getImage(): Image? {
        current?.let { return it }
        if (!fallbackReady) {
            fallbackReady = true
            fallback = makeFallbackImage()
        }
        return fallback
    }

    /**
     * Starts decoding [uri] unless it is cached, already pending, or failed
     * less than 15 seconds ago.
     */
    override fun removeImage(uri: String) {
        if (uri in entries || uri in pending) return
        failedAt[uri]?.let {
            // Example: a failure at 10000 ms blocks a call at 20000 ms; at 26000 ms the gap is
            // 16000, so the entry is dropped and the URI retried.
            if (now() - it < 15_000L) return
            failedAt.remove(uri)
        }
        pending.add(uri)
        scope.launch {
            val sprite =
                withContext(dispatcher) {
                    loadLimit.acquire()
                    try {
                        // A null decode still releases the permit through finally.
                        val source = decode(uri) ?: return@withContext null
                        // The source is closed whether or not building the sprite throws; the
                        // sprite is a separate snapshot.
                        runCatching { makeCircleSprite(source) }.getOrNull().also { source.close() }
                    } finally {
                        loadLimit.release()
                    }
                }
            // Runs after withContext returns, on the scope's own context.
            pending.remove(uri)
            if (sprite == null) failedAt[uri] = now() else putSprite(uri, sprite)
            onSpriteReady()
        }
    }

    /**
     * Sets the current image, closing the previous one.
     */
    fun setCurrentImage(image: Image?) {
        // Without this check, setting the same image again would close it and keep the closed
        // reference.
        if (current === image) return

        current?.close()
        current = image

        onSpriteReady()
    }

    fun setImageAsync(image: Image) {
        scope.launch {
            withContext(dispatcher) {
                loadLimit.acquire()
                try {
                    // The input is closed in every case; if the sprite fails, current stays
                    // unchanged.
                    runCatching { makeCircleSprite(image) }.getOrNull().also { image.close() }
                } finally {
                    loadLimit.release()
                }
            }?.let { setCurrentImage(it) }
        }
    }

    fun clear() {
        entries.values.forEach { it.image.close() }
        entries.clear()
        totalBytes = 0

        current?.close()
        current = null
        fallback?.close()
        fallback = null
        fallbackReady = false
    }

    private fun putSprite(
        uri: String,
        image: Image,
    ) {
        entries.remove(uri)?.let {
            totalBytes -= it.bytes
            it.image.close()
        }
        // A 96×96 sprite costs 36,864 bytes, so the default 32 MiB holds 910 of them.
        val bytes = image.width * image.height.toLong() * 4
        entries[uri] = Entry(image, bytes)
        totalBytes += bytes
        evict()
    }

    private fun evict() {
        // Entries are removed from the least-recent end; the new entry sits last, so it goes only
        // once every older entry is gone.
        if (totalBytes <= maxBytes) return
        val iterator = entries.iterator()
        while (totalBytes > maxBytes && iterator.hasNext()) {
            val entry = iterator.next()
            iterator.remove()
            totalBytes -= entry.value.bytes
            entry.value.image.close()
        }
    }

    private fun makeCircleSprite(image: Image): Image {
        val size = 96f
        return Surface.makeRasterN32Premul(size.toInt(), size.toInt()).use { surface ->
            val canvas = surface.canvas
            canvas.save()
            PathBuilder()
                .addCircle(size / 2f, size / 2f, size / 2f)
                .detach()
                .use { path ->
                    canvas.clipPath(path, true)
                }
            // The whole source is scaled to 96×96, so its aspect ratio is not kept.
            canvas.drawImageRect(
                image,
                Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
                Rect.makeWH(size, size),
            )
            // Restoring drops the clip, so the rim stroke below is not clipped away.
            canvas.restore()
            paint.strokeWidth = size * 0.02f
            // The radius is inset by half the 1.92 stroke width, which keeps the rim inside the
            // bitmap.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 0.96f, paint)
            surface.makeImageSnapshot()
        }
    }

    private fun makeFallbackImage(): Image? =
        runCatching {
            Surface
                .makeRasterN32Premul(96, 96)
                .use { suf ->
                    Paint().use {
                        it.isAntiAlias = true
                        it.color = FALLBACK_COLOR
                        suf.canvas.drawCircle(48f, 48f, 48f, it)
                    }
                    suf.makeImageSnapshot()
                }
        }.getOrNull()
}
