/*
 * Exposes the context bar sample as a gallery entry by delegating straight to
 * ContextBarGallerySample.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.runtime.Composable
import com.velnoro.app.ui.shell.compact.explore.ContextBarGallerySample

@Composable
internal fun CompactContextBarGallery() {
    ContextBarGallerySample()
}
