package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/**
 * Loading and play-pause visibility default to idle and shown when callers omit them.
 */
@Immutable
data class MiniPlayerUiModel(
    val title: String,
    val subtitle: String,
    val isPlaying: Boolean,
    val isLoading: Boolean = false,
    val showsPlayPause: Boolean = true,
    /** False while the embed owns the controls: a tap on the bar opens nothing. */
    val openFullPlayerEnabled: Boolean = true,
)
