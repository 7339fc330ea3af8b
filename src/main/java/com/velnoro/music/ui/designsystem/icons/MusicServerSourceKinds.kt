package com.velnoro.music.ui.designsystem.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.velnoro.p3.platform.opensubsonic.MusicServerBrandRegistry

/**
 * Resolves the [SourceKind] for a music-server source ID.
 *
 * Brand records come from [MusicServerBrandStore], then from [MusicServerBrandRegistry].
 * Unknown brands fall back to [SourceKind.MusicServer].
 */
fun resolveSourceKind(brandId: Long): SourceKind =
    (MusicServerBrandStore.brands[brandId] ?: MusicServerBrandRegistry.brandFor(brandId))
        ?.toSourceKind()
        ?: SourceKind.MusicServer

/**
 * Keeps [MusicServerBrandStore] in sync with the brands published by [MusicServerBrandRegistry].
 */
@Composable
fun MusicServerBrandsEffect() {
    // Keyed on Unit, so collection starts once when this enters composition and is cancelled when
    // it leaves. It is not restarted on recomposition.
    LaunchedEffect(Unit) {
        // Collection never completes while composed, so nothing placed after this line in the
        // effect would run.
        MusicServerBrandRegistry.brandsFlow().collect(MusicServerBrandsCollector)
    }
}
