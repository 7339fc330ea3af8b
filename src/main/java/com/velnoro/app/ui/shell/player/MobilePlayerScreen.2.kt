package com.velnoro.app.ui.shell.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.LocalIsDark
import com.velnoro.p3.ui.designsystem.tokens.color.legacy.panel.legacyPanelMuted
import com.velnoro.p3.ui.designsystem.tokens.color.legacy.panel.legacyPanelText

@Composable
private fun MobilePlayerEmptyState(
    message: String,
    peekHeight: Dp,
    artworkSize: Dp,
    onGoToLibrary: () -> Unit,
) {
    val sp = TangleDesignSystem.spacing
    // The column scrolls vertically so the content can still be reached when the sheet is shorter
    // than it, and heightIn keeps it at least as tall as the peek height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = peekHeight)
            .padding(horizontal = sp.space16, vertical = sp.space12)
            .testTag("ui-shell:shell:mobile-player:empty-state"),
        verticalArrangement = Arrangement.spacedBy(sp.space4, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Artwork placeholder with no track.
        MobilePlayerArtwork(null, artworkSize)
        // This spacer sits between the artwork and the message. It adds to the space4 gap from
        // spacedBy rather than replacing it.
        Spacer(modifier = Modifier.height(sp.space12))
        TangleText(
            text = message,
            style = TangleDesignSystem.typography.title,
            color = legacyPanelText,
            maxLines = 2,
        )
        TangleText(
            text = "Tap a track's artwork anywhere in Tangle to play it here.",
            style = TangleDesignSystem.typography.caption,
            color = legacyPanelMuted,
            maxLines = 2,
        )
        TangleButton(
            text = "Go to Library",
            onClick = onGoToLibrary,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            size = TangleButtonSize.Small,
            modifier = Modifier
                .padding(top = sp.space8)
                .testTag("ui-shell:shell:mobile-player:go-to-library"),
            leadingIcon = null,
            trailingIcon = null,
        )
    }
}

/** Resolve which [SourceKind] icon tells the user where this track is coming from. */
private fun resolveSourceKind(uiState: MobilePlayerUiState): SourceKind? = when {
    // An explicit artwork source takes priority over the Bandcamp flag. When neither is set, no
    // source icon is shown.
    uiState.artworkSource != null -> uiState.artworkSource
    uiState.isBandcamp -> SourceKind.Bandcamp
    else -> null
}

/**
 * Loading cover for the embed slot. It is not shown while the controls are in the embed.
 * Otherwise it stays until the track has finished loading or reported an error, and it
 * comes back whenever the track changes.
 */
@Composable
private fun BoxScope.MobileEmbedLoadingCover(uiState: MobilePlayerUiState) {
    // Returning before any remember call keeps this composable stateless while the controls are in
    // the embed. If the controls leave the embed later, the dismissed flag starts again at false.
    if (uiState.controlsInEmbed) return
    // The dismissed flag is reset whenever the track changes.
    val coverTrackKey = uiState.title to uiState.artist
    // Keyed on title and artist together, so a new track whose title and artist both match the
    // previous one keeps the cover dismissed.
    var coverDismissed by remember(coverTrackKey) { mutableStateOf(false) }
    val trackChanged = uiState.isLoading
    val trackError = uiState.errorMessage
    // Keyed on the track and its loading and error state, so the check runs again each time one of
    // them changes. Once the cover is dismissed it stays dismissed until the title or artist
    // changes, even if loading starts again.
    LaunchedEffect(coverTrackKey, trackChanged, trackError) {
        if (!uiState.isLoading || uiState.errorMessage != null) {
            coverDismissed = true
        }
    }
    val isDark = LocalIsDark.current
    val shouldShow = !coverDismissed
    // The fade runs for 200 ms in light theme. In dark theme the duration is 0, so the cover
    // appears and disappears at once.
    val blurDuration = if (isDark) 0 else 200
    AnimatedVisibility(
        visible = shouldShow,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(tween(blurDuration)),
        exit = fadeOut(tween(blurDuration)),
    ) {
        MobileEmbedLoadingCoverContent(uiState)
    }
}
