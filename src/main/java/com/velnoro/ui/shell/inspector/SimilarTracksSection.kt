/*
 * Renders the inspector's "Similar tracks" section for one track. SimilarTracks subscribes to that
 * track's analysis flow and to the library-wide progress flow, then hands both to
 * SimilarTracksBody. SimilarTracksBody picks a note, a loading row or a list of rows from the
 * analysis state, and then adds the progress note after it. Each row shows artwork that doubles as
 * a play/pause button, driven by the playback table in the input, followed by the title, the
 * artists and an optional unexpected-match badge. Clicking a row reports only the track id through
 * onEvent, while clicking the artwork passes the whole track to input.onEvent.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.sound.AnalysisProgress
import com.velnoro.p3.domain.sound.AnalysisState
import com.velnoro.p3.domain.sound.GraphPlaybackFlows
import com.velnoro.p3.domain.sound.SimilarTrack
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListGroup
import com.velnoro.p3.ui.designsystem.components.TangleIcon

@Composable
fun SimilarTracks(
    playbackFlows: GraphPlaybackFlows,
    track: Track2,
    input: InspectorSimilarTracksInput,
    onEvent: (Long) -> Unit,
) {
    // Keyed on playbackFlows and track, so a new flow is requested only when either one changes
    // rather than on every recomposition, which would restart collection. Until the first emission
    // the state is AnalysisIdle, which hides the whole section.
    val analysis by remember(playbackFlows, track) { playbackFlows.analysisFlow(track) }
        .collectAsState(initial = AnalysisState.AnalysisIdle)
    // The State object itself is passed down, so its value is read inside SimilarTracksProgress
    // rather than here.
    val progress = playbackFlows.progress().collectAsState()
    SimilarTracksBody(analysis, progress, input, onEvent)
}

@Composable
fun SimilarTracksBody(
    analysis: AnalysisState,
    progress: State<AnalysisProgress>,
    input: InspectorSimilarTracksInput,
    onEvent: (Long) -> Unit,
) {
    // Idle renders nothing at all, not even the heading or the progress note. The Idle branch in
    // the when below is a no-op that only keeps the when covering every state.
    if (analysis == AnalysisState.AnalysisIdle) return
    InspectorSection("Similar tracks") {
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleTheme.spacing.space8),
            horizontalAlignment = Alignment.Start,
        ) {
            when (analysis) {
                AnalysisState.AnalysisIdle -> Unit
                AnalysisState.NotSupported -> SimilarTracksNote(
                    text = "Tangle can find similar tracks for local files, Bandcamp tracks and Apple Music tracks.",
                )
                AnalysisState.AnalysisFailed -> SimilarTracksNote(
                    text = "Tangle couldn't analyze this track's audio.",
                )
                is AnalysisState.AnalysisInProgress -> TangleListGroup {
                    // isActive picks the wording: an active analysis reads as in progress,
                    // otherwise the track is shown as waiting its turn.
                    TangleListItem(
                        title = if (analysis.isActive) {
                            "Analyzing how this track sounds"
                        } else {
                            "Waiting to analyze this track"
                        },
                        leading = TangleListItemLeading.Loading,
                        trailing = TangleListItemTrailing.None,
                    )
                }
                is AnalysisState.SimilarTracksReady -> {
                    // An empty ready result shows a hint instead of an empty list group.
                    if (analysis.tracks.isEmpty()) {
                        SimilarTracksNote(
                            text = "Similar tracks appear as more of your library is analyzed.",
                        )
                    } else {
                        TangleListGroup {
                            analysis.tracks.forEach { similar -> SimilarTrackRow(similar, input, onEvent) }
                        }
                    }
                }
            }
            // Added after whichever state branch ran, but SimilarTracksProgress returns early
            // unless a library analysis is running.
            SimilarTracksProgress(progress)
        }
    }
}

@Composable
private fun SimilarTracksProgress(progress: State<AnalysisProgress>) {
    // If the library is analyzing with 12 of 300 tracks done, the note reads "12 of 300 tracks
    // analyzed". The totalCount check keeps it from ever showing "0 of 0".
    val current = progress.value
    // Only shown while the library is being analyzed
    if (!current.isAnalyzing || current.totalCount == 0) return
    SimilarTracksNote(
        text = "${current.analyzedCount} of ${current.totalCount} tracks analyzed",
    )
}

@Composable
private fun SimilarTracksNote(text: String) {
    TangleText(
        text = text,
        style = TangleTheme.typography.body,
        color = DesignColors.Text.Primary.tone4,
    )
}

@Composable
private fun SimilarTrackRow(
    similar: SimilarTrack,
    input: InspectorSimilarTracksInput,
    onEvent: (Long) -> Unit,
) {
    val track = similar.track
    // Remembered per row so hover state survives recomposition. The same source feeds hoverable
    // and the isHovered flag that is also passed to the artwork.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isHovered) {
                    DesignColors.Contrast.Primary.tone6
                } else {
                    DesignColors.Contrast.Primary.tone5
                },
            )
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand)
            .tangleClickable(onClick = { onEvent(track.id) })
            .padding(horizontal = TangleTheme.spacing.space12, vertical = TangleTheme.spacing.space8)
            .testTag("inspector-similar-track-${track.id}"),
        horizontalArrangement = Arrangement.spacedBy(TangleTheme.spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SimilarTrackArtwork(track, input, isHovered)
        // weight(1f) gives the text column the width left after the artwork and badge, so long
        // titles ellipsize instead of pushing the badge out of the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            TangleText(
                text = track.details.title,
                style = TangleTheme.typography.body,
                color = DesignColors.Text.Primary.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Artist names are joined with commas, for example two artists give "A, B". An empty
            // artist list yields an empty caption line.
            TangleText(
                text = track.details.artists.joinToString(", ") { artist -> artist.name },
                style = TangleTheme.typography.caption,
                color = DesignColors.Text.Primary.tone4,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The badge is added only for matches flagged as unexpected, so most rows end at the text
        // column.
        if (similar.isUnexpected) UnexpectedMatchMark(track.id)
    }
}

@Composable
private fun SimilarTrackArtwork(track: Track2, input: InspectorSimilarTracksInput, isHovered: Boolean) {
    val table = input.table
    // The track is the one currently loaded for playback
    val matchesTable = table.isPlaybackOpen && table.trackId == track.id
    // Playing requires the loaded track and a running playback. A current track that is paused
    // still gets the overlay through matchesTable, but it shows the play icon.
    val isPlaying = matchesTable && table.isPlaying
    // Built once per track. A null result falls back to the bundled placeholder drawable below.
    val image = remember(track) { ImageItemFactory.create(track) }
    // The artwork has its own click handler, separate from the row's. Its semantics give it a
    // button role and an action label for accessibility.
    Box(
        modifier = Modifier
            .size(ArtworkSize)
            .clip(RoundedCornerShape(TangleTheme.radii.small))
            .tangleClickable(onClick = { input.onEvent(track) })
            .semantics {
                // The label follows isPlaying. When this track is loaded and playing it reads
                // "Pause <title>", and in every other case "Play <title>".
                contentDescription = if (isPlaying) {
                    "Pause " + track.details.title
                } else {
                    "Play " + track.details.title
                }
                role = Role.Button
            }
            .testTag("inspector-similar-track-play-${track.id}"),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            LibraryTrackArtwork(
                item = image,
                modifier = Modifier.fillMaxSize(),
                decodeSize = 120,
            )
        } else {
            Image(
                painter = painterResource(Res.drawable.track_artwork_placeholder),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Dimmed play/pause overlay on hover or for the current track
        if (isHovered || matchesTable) {
            // A 55% alpha scrim over the artwork keeps the light icon readable on any cover.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        DesignColors.Contrast.Primary.tone1
                            .copy(alpha = 0.55f),
                    ),
            )
            // The icon has no description of its own because the enclosing Box already carries the
            // Play/Pause label.
            TangleIcon(
                icon = if (isPlaying) AppIcons.pauseFill() else AppIcons.playFill(),
                contentDescription = null,
                size = TangleIconSize.Icon16,
                tint = DesignColors.Inverse.Secondary.tone8,
            )
        }
    }
}

@Composable
private fun UnexpectedMatchMark(trackId: Long) {
    // The tooltip reuses the note styling. The badge text is only "!?", so its semantics spell out
    // the meaning for accessibility.
    TangleTooltipArea({ SimilarTracksNote("Unexpected match") }) {
        TangleText(
            text = "!?",
            modifier = Modifier
                .clip(RoundedCornerShape(TangleTheme.radii.large))
                .background(DesignColors.Contrast.Primary.tone3)
                .padding(
                    horizontal = TangleTheme.spacing.space8,
                    vertical = TangleTheme.spacing.space2,
                )
                .semantics {
                    contentDescription = "Unexpected match"
                }
                .testTag("inspector-similar-track-unexpected-$trackId"),
            style = TangleTheme.typography.badge,
            color = DesignColors.Text.Active.tone2,
        )
    }
}

/**
 * Fixed edge length of the square artwork thumbnail in each row.
 */
private val ArtworkSize = 40.dp
