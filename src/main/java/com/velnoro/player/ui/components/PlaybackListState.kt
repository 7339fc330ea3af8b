package com.velnoro.player.ui.components

import com.velnoro.p3.domain.playback.browsersession.BrowseItem
import com.velnoro.p3.domain.playback.browsersession.BrowseOrder

/** The rows a card is showing and when it fetched them. */
private class PlaybackListState(
    val items: List<BrowseItem>,
    val timestamp: Long,
    val expanded: Boolean,
    val order: BrowseOrder,
)
