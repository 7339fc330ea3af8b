/*
 * Groups image-loading callbacks: a synchronous per-item artwork loader, plus suspending
 * placeholder and gallery loaders.
 */
package com.velnoro.p3.ui.shell.about

import androidx.compose.ui.graphics.ImageBitmap
import com.velnoro.p3.domain.core.ImageItem

class AboutImageLoaders(
    val loadArtwork: (ImageItem) -> ImageBitmap?,
    val loadPlaceholder: suspend () -> ImageBitmap?,
    val loadGallery: suspend () -> List<ImageBitmap?>,
)
