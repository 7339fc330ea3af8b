/*
 * Compose effect result that empties the cover image cache on disposal.
 */
package com.velnoro.p3.ui.components.flowfield.render

import androidx.compose.runtime.DisposableEffectResult

class CoverImageDisposable(private val cache: CoverImageCache) : DisposableEffectResult {
    override fun dispose() {
        cache.clear()
    }
}
