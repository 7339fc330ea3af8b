package com.velnoro.playback.ui.screens.tracks.table

/** What a row's source shows of playback: nothing, a pause control, or a spinner while it loads. */
enum class SourcePlayback { Idle, Playing, Loading }
