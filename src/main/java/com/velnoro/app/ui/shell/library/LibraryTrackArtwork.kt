/*
 * Shows a track's artwork through PipelineArtworkImage, loaded via the shared bitmapCache with
 * fixed design-system placeholder and loading colors.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.pipeline.ui.artwork.PipelineArtworkImage
import com.velnoro.pipeline.ui.artwork.bitmapCache
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun LibraryTrackArtwork(
  item: ImageItem,
  modifier: Modifier = Modifier,
  contentScale: ContentScale = ContentScale.Crop,
  decodeSize: Int = 0,
  attachToCache: Boolean = false,
) {
  // decodeSize is passed as size and attachToCache as keepStale; by default these are 0 and false.
  PipelineArtworkImage(
    loader = bitmapCache,
    item = item,
    modifier = modifier,
    scale = contentScale,
    size = decodeSize,
    color = DesignColors.Light.Secondary.tone3,
    loadingColor = DesignColors.Light.Secondary.tone5,
    keepStale = attachToCache,
  )
}
