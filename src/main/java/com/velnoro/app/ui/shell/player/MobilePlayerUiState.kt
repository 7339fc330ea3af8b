package com.velnoro.app.ui.shell.player

import androidx.compose.ui.graphics.Color
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Immutable snapshot of everything the mobile player needs to render.
 */
data class MobilePlayerUiState(
    val title: String = "",
    val artist: String = "",
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val progressMillis: Long = 0L,
    val progressReportedAtMillis: Long = 0L,
    val durationMillis: Long = 0L,
    val cover: ImageItem? = null,
    val isBandcamp: Boolean = false,
    val artworkSource: SourceKind? = null,
    val embedBehindArtwork: Boolean = false,
    val playingOnDevice: String? = null,
    val canPickDevice: Boolean = false,
    val canSeek: Boolean = false,
    val showEmbedViewport: Boolean = false,
    val emptyMessage: String = "Nothing playing",
    val controlsInEmbed: Boolean = false,
    val errorMessage: String? = null,
    val isPreview: Boolean = false,
    val embedViewport: MobileEmbedViewport = MobileEmbedViewport.Video,
    val embedFill: Color? = null,
    val hasQueue: Boolean = false,
    val hasPrevious: Boolean = false,
    val hasNext: Boolean = false,
)
