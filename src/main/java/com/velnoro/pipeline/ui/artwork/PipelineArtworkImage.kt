package com.velnoro.pipeline.ui.artwork

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun PipelineArtworkImage(
    loader: ImageLoader<ImageBitmap>,
    item: ImageItem,
    modifier: Modifier,
    scale: ContentScale,
    size: Int,
    color: Color,
    loadingColor: Color,
    keepStale: Boolean = false,
) {
    // Restarts the load whenever item or size maps to a different key.
    val key = ArtworkCacheKey.cacheKey(item, size)
    val cached = loader.getCached(item, size)
    // Last loaded bitmap, paired with the key it was loaded for.
    var loadedImage by remember { mutableStateOf<Pair<String, ImageBitmap>?>(null) }
    // Key whose load last failed; cleared again once a bitmap for a key arrives.
    var placeholderForKey by remember { mutableStateOf<String?>(null) }
    // The previously loaded bitmap is only reused for the same key, unless
    // keepStale allows showing it under a different one.
    val staleMatch = loadedImage?.takeIf { keepStale || it.first == key }
    // True only after the load for this exact key failed; it suppresses the stale bitmap so a
    // broken key never shows another key's image.
    val missInFlight = placeholderForKey == key
    val cachedBitmap =
        cached
            ?: if (missInFlight) null else staleMatch?.second

    LaunchedEffect(key) {
        // Checked again inside the effect because the cache may have filled between composition
        // and launch.
        val hit = loader.getCached(item, size)
        if (hit != null) {
            loadedImage = key to hit
            placeholderForKey = null
            return@LaunchedEffect
        }
        // Remote items wait briefly before loading, unless a stale bitmap is
        // being kept on screen meanwhile.
        if (item is ImageItem.RemoteUrlItem && (!keepStale || loadedImage == null)) {
            // With keepStale and a bitmap already showing, the load starts at once; otherwise a
            // remote load waits 80 ms first.
            delay(80L)
        }
        try {
            val loaded = loader.load(item, size)
            loadedImage = key to loaded
            placeholderForKey = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val label =
                when (item) {
                    is ImageItem.FileImageItem -> item.debugLabel
                    is ImageItem.RemoteUrlItem -> item.debugLabel
                }
            AppLogger.instance.e("PipelineArtworkImage") {
                "Failed to load image: $label \u2014 ${e.message}"
            }
            placeholderForKey = key
            // Dropped so a later key with keepStale does not fall back to a bitmap from before the
            // failure.
            loadedImage = null
        }
    }

    if (cachedBitmap != null) {
        Image(
            bitmap = cachedBitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = scale,
        )
    } else {
        // A failed load for the current key paints loadingColor, any other empty state paints
        // color.
        Box(modifier.background(if (missInFlight) loadingColor else color))
    }
}
