/*
 * Display data for one compact sync review card; review is enabled and rescan is absent by
 * default.
 */
package com.velnoro.app.ui.shell.syncresolve

data class CompactSyncReviewCardUiModel(
    val kind: CompactSyncReviewKind,
    val title: String,
    val subtitle: String,
    val reviewEnabled: Boolean = true,
    val rescan: CompactSyncRescanUiModel? = null,
)
