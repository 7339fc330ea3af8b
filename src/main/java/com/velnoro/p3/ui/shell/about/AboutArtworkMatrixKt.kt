/*
 * Supplies the About screen's artwork matrix with Skia-based image loaders and passes its
 * parameters on to AboutArtworkMatrixRenderer. One shared AboutImageLoaders holds three loaders:
 * per-item artwork read from a file or remote URL and shrunk to fit 80x80, a bundled placeholder
 * resource, and gallery bytes decoded with failures dropped.
 */
package com.velnoro.p3.ui.shell.about

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.velnoro.p3.domain.core.ImageItem
import java.io.File
import java.net.URI
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import lanvera.composeapp.generated.resources.Res

/**
 * Built once at file level, so every AboutArtworkMatrix call passes the same loader instance.
 */
private val artworkLoader = AboutImageLoaders(
    loadArtwork = ::loadArtworkBitmap,
    loadPlaceholder = ::loadPlaceholderArtworkBitmap,
    loadGallery = {
        loadAboutGalleryImageBytes().mapNotNull(::decodeBitmap)
    }
)

@Composable
fun AboutArtworkMatrix(
    artwork: List<ImageItem>,
    showPlaceholder: Boolean,
    artworkMode: AboutArtworkMode,
    physics: AboutPhysicsSettings,
    modifier: Modifier = Modifier
) {
    AboutArtworkMatrixRenderer(
        items = artwork,
        showPlaceholders = showPlaceholder,
        mode = artworkMode,
        physics = physics,
        loaders = artworkLoader,
        modifier = modifier
    )
}

private suspend fun loadPlaceholderArtworkBitmap(): ImageBitmap? {
    // Any read or decode failure yields null instead of throwing.
    return runCatching {
        Image.makeFromEncoded(Res.readBytes("drawable/track_artwork_placeholder.png")).toComposeImageBitmap()
    }.getOrNull()
}

/**
 * Unlike the other loaders, I/O and decode errors propagate to the caller.
 */
private fun loadArtworkBitmap(item: ImageItem): ImageBitmap {
    val encoded = when (item) {
        is ImageItem.FileImageItem -> File(item.path).readBytes()
        is ImageItem.RemoteUrlItem -> URI(item.url).toURL().openStream().use { it.readBytes() }
    }
    val source = Image.makeFromEncoded(encoded)
    if (source.width <= 80 && source.height <= 80) {
        return source.toComposeImageBitmap()
    }

    // Downscale larger artwork so it fits within 80x80 pixels.
    val scale = minOf(80f / source.width.toFloat(), 80f / source.height.toFloat())
    // A 1000x5 image scales to 80x0.4, which truncates to 0; coerceAtLeast(1) makes it 1.
    val targetWidth = (source.width * scale).toInt().coerceAtLeast(1)
    val targetHeight = (source.height * scale).toInt().coerceAtLeast(1)
    Surface.makeRasterN32Premul(targetWidth, targetHeight).use { scaledSurface ->
        scaledSurface.canvas.drawImageRect(
            source,
            Rect.makeWH(targetWidth.toFloat(), targetHeight.toFloat())
        )
        return scaledSurface.makeImageSnapshot().toComposeImageBitmap()
    }
}

private fun decodeBitmap(bytes: ByteArray): ImageBitmap? {
    // Returning null lets mapNotNull in the gallery loader skip undecodable entries.
    return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
}
