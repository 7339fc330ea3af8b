/*
 * Passes a target id and kind straight to the collector's onCombined and suspends until that call
 * returns.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.combine.CombineEventCollector

internal class OnCombinedRef(private val opts: CombineEventCollector) {
    suspend operator fun invoke(targetId: Long, targetKind: String) {
        opts.onCombined(targetId, targetKind)
    }
}
