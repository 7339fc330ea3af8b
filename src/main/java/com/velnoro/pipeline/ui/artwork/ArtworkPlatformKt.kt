/*
 * Desktop artwork loading runs through one lazily built disk byte cache, capped at 256 MiB in a
 * per-OS cache directory, shared by validated byte loads and the bitmap loader. Bytes are read
 * from a local file or a remote URL on the IO dispatcher, then decoded and downscaled with Skia on
 * the Default dispatcher. The bitmap loader also serves as the prefetch listener.
 */
package com.velnoro.pipeline.ui.artwork

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.velnoro.p3.domain.core.ImageItem
import java.io.File
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Built on first access, and it shares the same byteCache instance as loadImageBytes.
 */
val bitmapCache: ImageLoader<ImageBitmap> by lazy { createBitmapCache() }
private val byteCache: ArtworkStore by lazy { createByteCache() }

/**
 * Loads an item's bytes through the shared [fetchValidated], backed by the
 * desktop disk byte cache; bytes that Skia cannot decode are treated as not decodable.
 */
suspend fun loadImageBytes(item: ImageItem): ByteArray? = fetchValidated(
    item = item,
    store = byteCache,
    loader = ArtworkLoader { fetchBytesOnIoSuspend(it) },
    validate = ::isDecodableDesktopArtwork,
)

/** True if Skia can decode these bytes. */
private fun isDecodableDesktopArtwork(bytes: ByteArray): Boolean =
    runCatching { org.jetbrains.skia.Image.makeFromEncoded(bytes).close() }.isSuccess

/**
 * Every call returns the same process-wide loader; nothing is kept in composition state.
 */
@Composable
fun rememberArtworkPrefetcher(): ArtworkListener = bitmapCache

/**
 * Desktop byte-cache directory resolver.
 * macOS uses `~/Library/Caches/Tangle/artwork-cache`, Windows uses
 * `%LOCALAPPDATA%\Tangle\artwork-cache`, and all other platforms use the XDG cache
 * directory. Pure except for reading the supplied environment function.
 */
internal fun artworkCacheDir(
    os: String = System.getProperty("os.name").orEmpty(),
    home: String = System.getProperty("user.home").orEmpty(),
    env: (String) -> String? = System::getenv,
): File {
    // Lowercasing with Locale.ROOT keeps the matching independent of the user's default locale.
    val osLower = os.lowercase(Locale.ROOT)
    val base = when {
        // The mac/darwin check must stay first, because "darwin" contains "win" and would
        // otherwise take the Windows branch.
        osLower.contains("mac") || osLower.contains("darwin") ->
            File(home, "Library/Caches")

        // A missing or blank LOCALAPPDATA falls back to home/AppData/Local.
        osLower.contains("win") ->
            env("LOCALAPPDATA")?.takeIf(String::isNotBlank)?.let(::File)
                ?: File(home, "AppData/Local")

        else ->
            env("XDG_CACHE_HOME")?.takeIf(String::isNotBlank)?.let(::File)
                ?: File(home, ".cache")
    }
    // For example, on Linux with home /home/u and no XDG_CACHE_HOME set, the result is
    // /home/u/.cache/Tangle/artwork-cache.
    return File(File(base, "Tangle"), "artwork-cache")
}

private suspend fun fetchBytesOnIoSuspend(item: ImageItem): ByteArray = withContext(Dispatchers.IO) {
    when (item) {
        is ImageItem.FileImageItem -> {
            val file = File(item.path)
            // A missing file throws IllegalArgumentException to the caller instead of returning
            // null.
            require(file.exists()) { "File does not exist: ${item.path}" }
            file.readBytes()
        }

        is ImageItem.RemoteUrlItem -> {
            URI(item.url).toURL().openConnection().apply {
                // Timeouts are in milliseconds: 10 s to connect and 20 s per read.
                connectTimeout = 10_000
                readTimeout = 20_000
            }.getInputStream().use { stream -> stream.readBytes() }
        }
    }
}

/**
 * Decode bytes to an ImageBitmap, downscaling so the longest edge is at most [maxSize]
 * pixels when [maxSize] is positive.
 */
private suspend fun decodeBitmap(bytes: ByteArray, maxSize: Int): ImageBitmap =
    withContext(Dispatchers.Default) {
        val image = org.jetbrains.skia.Image.makeFromEncoded(bytes)
        val width = image.width
        val height = image.height
        // If maxSize is zero or negative, or the image already fits, it is returned at full size.
        if (maxSize <= 0 || (width <= maxSize && height <= maxSize)) {
            return@withContext image.toComposeImageBitmap()
        }
        // For example, 1200x800 with maxSize 300 gives a ratio of 0.25 and a 300x200 target.
        val ratio = maxSize.toFloat() / maxOf(width, height)
        // Very thin images are clamped here: 3000x2 would scale to 300x0, which becomes 300x1.
        val targetW = (width * ratio).toInt().coerceAtLeast(1)
        val targetH = (height * ratio).toInt().coerceAtLeast(1)
        val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(targetW, targetH)
        surface.canvas.drawImageRect(
            image,
            org.jetbrains.skia.Rect.makeWH(width.toFloat(), height.toFloat()),
            org.jetbrains.skia.Rect.makeWH(targetW.toFloat(), targetH.toFloat()),
        )
        surface.makeImageSnapshot().toComposeImageBitmap()
    }

/**
 * With SupervisorJob, one failed load does not cancel the other loads running in this scope.
 */
private fun createBitmapCache(): ImageLoader<ImageBitmap> = ImageLoader(
    loader = ArtworkLoader { fetchBytesOnIoSuspend(it) },
    store = byteCache,
    decoder = { bytes, maxSize -> decodeBitmap(bytes, maxSize) },
    scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    context = Dispatchers.Main,
)

private fun createByteCache(): DiskByteCache = DiskByteCache(
    directory = artworkCacheDir(),
    capacityBytes = (256L * 1024 * 1024),
)
