/*
 * Renders an ImageItem by handing it to PipelineArtworkImage with the shared bitmapCache as loader
 * and fixed colours, so every call's artwork goes through one cache.
 */
package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.pipeline.ui.artwork.PipelineArtworkImage
import com.velnoro.pipeline.ui.artwork.bitmapCache

/** Shows an [ImageItem] through the shared artwork image, cropped by default. */
@Composable
fun RemoteOrFileImage(
    item: ImageItem,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    qualityTier: Int = 0,
) {
    // qualityTier is passed as the size argument; the default 0 is forwarded unchanged.
    PipelineArtworkImage(
        loader = bitmapCache,
        item = item,
        size = qualityTier,
        modifier = modifier,
        scale = scale,
        color = Color(0xFF2A2F2E),
        loadingColor = Color(0xFF444444),
    )
}
