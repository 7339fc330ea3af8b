package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Immutable

/**
 * Play / pause transport state for the sheet peek.
 *
 * - [canPlay] == false                   → present but disabled button.
 * - [isLoading] == true                  → loading state.
 * - [isCurrent] / [isPlaying]            → decide the icon shape.
 */
@Immutable
data class SheetPeekTransportUiModel(
    val isCurrent: Boolean,
    val isPlaying: Boolean,
    /** True when the surface supports direct playback. */
    val canPlay: Boolean = true,
    /** True while playback is being started. */
    val isLoading: Boolean = false,
)

/** The sheet peek's transport state under the name the shell's controller gives it. */
typealias CompactPlaybackState = SheetPeekTransportUiModel
