/*
 * Draws one compact library track row with four parts laid out left to right: a checkbox that
 * slides in only while the host drawer is open, the artwork with playback controls, a weighted
 * text column with collections below it, and an actions button. The row's background tint comes
 * from the active and selected flags, and the whole row is dimmed when the track is marked
 * hidden-dimmed. The click callbacks that take an IntOffset let callers place popups relative to
 * the clicked element. The actions offset is read lazily from a lambda at click time.
 */
package com.velnoro.p3.ui.shell.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import com.velnoro.player.ui.shell.compact.createHiddenReason
import com.velnoro.mobile.ui.shell.host.hostLocal

/**
 * This is a minimum height only, so a row that also shows a hidden reason or collections can grow
 * taller.
 */
private val LibraryRowHeight = 88.dp

/**
 * The caller's modifier is applied after the sizing, dimming, background and separator, but before
 * semantics, the test tag and padding, while rowModifier is applied first of all.
 */
@Composable
private fun CompactLibraryTableRow(
    track: LibraryTrackRowModel,
    active: Boolean,
    selected: Boolean,
    durationMs: Long?,
    sourceTypes: List<TrackSource>,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isLoading: Boolean,
    showMenu: Boolean = false,
    onArtworkClick: () -> Unit,
    onPlayClick: () -> Unit,
    onPlaylistsClick: (IntOffset) -> Unit,
    onTagsClick: (IntOffset) -> Unit,
    onSourceClick: (IntOffset) -> Unit,
    onActionsClick: (IntOffset) -> Unit,
    actionsOffset: () -> Offset,
    modifier: Modifier,
    rowModifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // Groups the row's flags so that the separator drawing, the background choice and the artist
    // colour all read the same state, with unavailable taken from the track model.
    val cellConfig = CellConfig(
        active = active,
        selected = selected,
        unavailable = track.unavailable,
    )
    // When this is null, no third text line is drawn under the artist.
    val hiddenReason = createHiddenReason(track.hiddenTooltip)
    val hostState = hostLocal.current
    // With no host in scope this falls back to false, which keeps the checkbox hidden.
    val isDrawerOpen = hostState?.isDrawerOpen() ?: false

    // Branch order sets the precedence: a row that is both active and selected gets selectedActive
    // rather than active, so the combined case must stay first.
    val backgroundColor = when {
        cellConfig.active && cellConfig.selected -> SemanticColors.BorderColors.RowColors.instance.selectedActive
        cellConfig.active -> SemanticColors.BorderColors.RowColors.instance.active
        cellConfig.selected -> SemanticColors.BorderColors.RowColors.instance.selected
        else -> SemanticColors.BorderColors.RowColors.instance.normal
    }

    // Padding comes last in the chain, so the background, separator and test tag cover the full
    // row and the padding only insets the children.
    Row(
        modifier = rowModifier
            .fillMaxWidth()
            .heightIn(min = LibraryRowHeight)
            .alpha(if (track.hiddenDimmed) 0.55f else 1f)
            .background(backgroundColor)
            .drawBehind { drawSeparator(cellConfig, this) }
            .then(modifier)
            .semantics(mergeDescendants = false) {
                // The selected semantics are driven by active, not by selected.
                applySelectedSemantics(active = active, properties = this)
            }
            .testTag("library-row-${track.rowKey}")
            .padding(horizontal = spacing.space16, vertical = spacing.space8),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This inner row has no spacing, so the checkbox sits flush against the artwork, while the
        // outer 12dp gaps apply only between the three main groups.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Entering expands and fades in over 200ms each. Exiting shrinks over 200ms but fades
            // out in 80ms, so the checkbox is already invisible while its width is still
            // collapsing.
            AnimatedVisibility(
                visible = isDrawerOpen,
                enter = expandHorizontally(
                    animationSpec = tween(
                        durationMillis = 200,
                        easing = MotionTokens.Easings.instance.emphasizedEasing
                    )
                ) + fadeIn(
                    animationSpec = tween(200),
                    initialAlpha = 0.0f
                ),
                exit = shrinkHorizontally(
                    animationSpec = tween(
                        durationMillis = 200,
                        easing = MotionTokens.Easings.instance.emphasizedEasing
                    )
                ) + fadeOut(
                    animationSpec = tween(80),
                    targetAlpha = 0.0f
                ),
            ) {
                // The checkbox state is taken from active, the same flag used for the row's
                // semantics.
                CompactCheckboxCell(
                    active = active,
                    spacing = spacing,
                    track = track,
                )
            }
            // The artwork is fixed at 56dp and clipped to the medium radius, and the showMenu flag
            // is passed in as hasError.
            libraryTrackArtworkWithPlayback(
                track = track,
                durationMs = durationMs,
                sourceTypes = sourceTypes,
                isCurrent = isCurrent,
                isPlaying = isPlaying,
                onArtworkClick = onArtworkClick,
                isLoading = isLoading,
                hasError = showMenu,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.medium)),
                onPlayClick = onPlayClick,
            )
        }
        // A weight of 1f lets this column take all the width left between the artwork group and
        // the actions button. Long text therefore ellipsizes instead of pushing the button out of
        // the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.space2),
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is kept to one line in a fixed tone whatever the row state.
                TangleText(
                    text = track.title,
                    style = TangleDesignSystem.typography.titleSmall,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The artist text uses tone2 for an active row and tone8 otherwise.
                TangleText(
                    text = track.artist,
                    style = TangleDesignSystem.typography.bodySmall,
                    color = if (cellConfig.active) {
                        DesignColors.DarkTheme.DarkPrimary.instance.tone2
                    } else {
                        DesignColors.DarkTheme.DarkPrimary.instance.tone8
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The hidden reason gets its own test tag keyed by rowKey, so tests can check that
                // it appears only for hidden tracks.
                hiddenReason?.let { reason ->
                    TangleText(
                        text = reason.reason,
                        modifier = Modifier.testTag("library-row-hidden-reason-${track.rowKey}"),
                        style = TangleDesignSystem.typography.bodySmall,
                        color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Sits 8dp below the text block. Its playlist, tag and source callbacks are passed
            // through unchanged.
            CompactRowCollections(
                playlists = track.playlists,
                tags = track.tags,
                onPlaylistsClick = onPlaylistsClick,
                onTagsClick = onTagsClick,
                onSourceClick = onSourceClick,
                modifier = Modifier.padding(top = spacing.space8),
            )
        }
        // The offset is computed only when the button is clicked, by calling actionsOffset. It
        // then goes through emitRoundedOffset, which hands the result to onActionsClick.
        // compactHitArea is applied after the clickable.
        Box(
            modifier = Modifier
                .testTag("library-row-actions-${track.rowKey}")
                .tangleIconClickable(
                    onClick = { actionsOffset().emitRoundedOffset(onActionsClick) },
                )
                .compactHitArea(),
            contentAlignment = Alignment.Center,
        ) {
            // A fixed 24dp box centres the 20dp icon, so the glyph keeps the same position
            // whatever size compactHitArea gives the clickable area.
            Box(
                modifier = Modifier.size(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The content description is built from the track title, so each row's actions
                // button is announced with the track it belongs to.
                TangleIcon(
                    icon = AppIcons.dotsThree,
                    contentDescription = "${track.title} actions",
                    size = TangleIconSize.Icon20,
                    tint = DesignColors.LightTheme.LightPrimary.instance.tone4,
                )
            }
        }
    }
}
