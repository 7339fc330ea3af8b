/*
 * Stores each brand map emitted by the collected flow into MusicServerBrandStore, replacing the
 * previous map rather than merging entries.
 */
package com.velnoro.music.ui.designsystem.icons

import com.velnoro.p3.platform.opensubsonic.MusicServerBrand
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that writes each brand emission into [MusicServerBrandStore.brands].
 */
internal object MusicServerBrandsCollector : FlowCollector<Map<Long, MusicServerBrand>> {
    override suspend fun emit(value: Map<Long, MusicServerBrand>) {
        MusicServerBrandStore.brands = value
    }
}
