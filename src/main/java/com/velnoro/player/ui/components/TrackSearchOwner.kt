package com.velnoro.player.ui.components

/** Identifies the track a search result belongs to. */
data class TrackSearchOwner(val trackId: Long, val previewSources: String?)
