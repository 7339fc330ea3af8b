/*
 * Describes what a pull-refresh sync acts on. Scope holds the display fields for one source or
 * playlist, and Library holds its source rows. Each holds an optional cloud-check result for its
 * copy.
 */
package com.velnoro.p3.ui.shell.compact.refresh

import androidx.compose.runtime.Immutable
import com.velnoro.music.ui.designsystem.icons.SourceKind

/** What a pull-refresh sync targets: the whole library or one scope. */
@Immutable
sealed interface PullRefreshTarget {
    @Immutable
    data class Scope(
        val isPlaylist: Boolean,
        val name: String,
        val sourceKind: SourceKind,
        val platformName: String,
        val lastSyncedLine: String?,
        val cloud: CloudCheckResult?,
    ) : PullRefreshTarget

    @Immutable
    data class Library(
        val sources: List<PullRefreshSourceRowUiModel>,
        val cloud: CloudCheckResult?,
    ) : PullRefreshTarget
}
