package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.pipeline.ui.artwork.PipelineArtworkImage
import com.velnoro.pipeline.ui.artwork.getBitmapCache

/** Shows an [ImageItem] through the shared artwork image, cropped by default. */
@Composable
fun RemoteOrFileImage(
    item: ImageItem,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    qualityTier: Int = 0,
) {
    // The bitmap cache is shared by every artwork image.
    PipelineArtworkImage(
        cache = getBitmapCache(),
        item = item,
        qualityTier = qualityTier,
        modifier = modifier,
        contentScale = scale,
        remoteBackdrop = Color(0xFF2A2F2E),
        customPlaceholder = Color(0xFF444444),
    )
}
