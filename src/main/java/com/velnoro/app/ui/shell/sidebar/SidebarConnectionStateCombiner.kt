/*
 * Updates the sidebar input with live connection states and known server brands, leaving all other
 * fields as they were.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.platform.opensubsonic.MusicServerBrand

internal class SidebarConnectionStateCombiner : suspend (
    ShellSidebarInput,
    Map<String, Boolean>,
    Long,
    Map<Long, MusicServerBrand?>,
) -> ShellSidebarInput {
    /**
     * Brands with null values are dropped so the stored map holds only non-null entries, for
     * example {1→A, 2→null} becomes {1→A}.
     */
    override suspend fun invoke(
        state: ShellSidebarInput,
        showUnavailable: Map<String, Boolean>,
        listVersion: Long,
        sourceBrands: Map<Long, MusicServerBrand?>,
    ): ShellSidebarInput =
        state.copy(
            liveConnectedBySourceName = showUnavailable,
            musicServerBrands = sourceBrands.filterValues { it != null }.mapValues { it.value!! },
        )
}
