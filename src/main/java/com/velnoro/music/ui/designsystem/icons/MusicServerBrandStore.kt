/*
 * Keeps a map from Long ids to MusicServerBrand in Compose snapshot state, so composables that
 * read brands recompose whenever the map is reassigned.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.runtime.mutableStateOf
import com.velnoro.p3.platform.opensubsonic.MusicServerBrand

internal object MusicServerBrandStore {
    private val brandsState = mutableStateOf<Map<Long, MusicServerBrand>>(emptyMap())

    var brands: Map<Long, MusicServerBrand>
        get() = brandsState.value
        set(value) {
            brandsState.value = value
        }
}
