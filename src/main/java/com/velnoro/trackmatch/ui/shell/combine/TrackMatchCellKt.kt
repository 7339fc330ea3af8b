/*
 * Renders one track-match cell and its popup card. TrackMatchInline draws a status icon with an
 * optional label and tooltip, and decides what a click does: it either runs a lone Connect/Retry
 * action at once or opens the card in a Popup. TrackMatchCard lists the found track, note, action
 * buttons, store offers and rejected tracks. Every button and artwork click reports to one
 * onAction callback as an action plus an optional FoundPlatformTrack. The remaining helpers choose
 * artwork, format subtitles and map tones and actions to icons.
 */
package com.velnoro.trackmatch.ui.shell.combine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.velnoro.p3.domain.combine.StoreOffer
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleTableSlotCell
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.colors.palette.Emerald
import com.velnoro.p3.ui.designsystem.tokens.colors.palette.Slate
import com.velnoro.p3.ui.designsystem.tokens.colors.palette.WarningPalette
import com.velnoro.p3.ui.designsystem.tokens.colors.text.tangleExtendedColors
import com.velnoro.p3.ui.designsystem.tokens.colors.text.tangleStatusColors
import com.velnoro.app.ui.shell.dialogs.MergeSplitDialogTrackArtwork

/**
 * Cell content for the track-match state, hosted in a [TangleTableSlotCell]
 * built from the given [CellConfig].
 */
@Composable
fun TrackMatchCell(
    model: TrackMatchCellModel,
    sourceName: String,
    config: CellConfig,
    onAction: (TrackMatchAction, FoundPlatformTrack?) -> Unit,
    modifier: Modifier = Modifier,
    includeDetails: Boolean = false,
) =
    TrackMatchInline(
        model = model,
        sourceName = sourceName,
        onAction = onAction,
        modifier = modifier,
        includeDetails = includeDetails,
        surface = { content ->
            TangleTableSlotCell(config, Modifier.fillMaxWidth(), TangleTheme.spacing.space4) { content() }
        },
    )

/**
 * Draws the cell content in whatever container the surface lambda supplies; by default that is a
 * plain Row. The Popup is not inside that container, so any surface shows the same card. The
 * caller owns every side effect, because all clicks go through onAction.
 */
@Composable
fun TrackMatchInline(
    model: TrackMatchCellModel,
    sourceName: String,
    onAction: (TrackMatchAction, FoundPlatformTrack?) -> Unit,
    modifier: Modifier = Modifier,
    includeDetails: Boolean = false,
    surface: @Composable (@Composable RowScope.() -> Unit) -> Unit = { content -> Row { content() } },
) {
    // Only the cell click sets this to true. The Popup's dismiss request and any card action other
    // than Play set it back to false.
    var menuOpen by remember { mutableStateOf(false) }
    val (tileIcon, iconColor) = model.tone.toneIconAndColor()
    // Missing cells use the faint text colour. Every other tone uses the secondary colour, so a
    // missing match reads as lighter.
    val textColor =
        if (model.tone == TrackMatchCellTone.Missing) tangleExtendedColors.textFaint
        else tangleExtendedColors.textSecondary
    // A lone connect/retry action runs straight from the cell; otherwise the cell opens the details card.
    val quickAction =
        model.actions.singleOrNull()?.takeIf { action ->
            action in ConnectRetryActions && !model.hasMatchDetails
        }
    // For example, actions [Retry] with no match details gives quickAction Retry and no details,
    // so clicking retries. Actions [Retry, Connect] gives no quickAction because singleOrNull is
    // null, so clicking opens the card. No actions and no details gives neither, and the cell is
    // not clickable.
    val showDetails = quickAction == null && (model.hasMatchDetails || model.actions.isNotEmpty())
    // The cell has at most one click behaviour: a direct action, opening the card, or none. The
    // hand cursor appears only when a click does something.
    val actionModifier =
        when {
            // The quick action is sent with a null track because it concerns the source
            // connection, not a candidate.
            quickAction != null ->
                Modifier.pointerHoverIcon(PointerIcon.Hand).clickable { onAction(quickAction, null) }
            showDetails ->
                Modifier.pointerHoverIcon(PointerIcon.Hand).clickable { menuOpen = true }
            else -> Modifier
        }

    // The Box wraps both the cell surface and the Popup, so the popup is placed relative to this
    // cell. The test tag sits on the clickable outer Box.
    Box(
        modifier = modifier.then(actionModifier).testTag("combine-track-match-cell"),
        contentAlignment = Alignment.TopStart,
    ) {
        surface {
            // With includeDetails the tooltip gains the source name as a prefix, for example
            // "Source: title". Without it the tooltip shows only the title.
            val tooltipTitle =
                model.inlineTitle.let { title ->
                    if (includeDetails) "$sourceName: $title" else title
                }
            TangleTooltipArea({ TangleTooltip(tooltipTitle) }) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TangleTheme.spacing.space4),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon's content description reuses the tooltip text, so the accessible
                    // name matches what hovering shows.
                    TangleIcon(
                        vector = tileIcon,
                        contentDescription = tooltipTitle,
                        size = TangleIconSize.Icon16,
                        tint = iconColor,
                    )
                    // A model with no inlineLabel renders the icon alone.
                    model.inlineLabel?.let { label ->
                        val visibleLabel =
                            if (includeDetails && model.inlineKind == TrackMatchInlineKind.Status) {
                                "$sourceName: $label"
                            } else {
                                label
                            }
                        // weight with fill = false lets the column shrink inside the Row so the
                        // ellipsis can apply, without stretching it to fill the free space.
                        Column(
                            modifier = Modifier.weight(1f, fill = false),
                            verticalArrangement = Arrangement.spacedBy(TangleTheme.spacing.space2),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            TangleText(
                                text = visibleLabel,
                                style = TangleTheme.typography.body,
                                color = textColor,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The details line appears only under a Status label, and only when
                            // clicking will open the card.
                            if (showDetails && model.inlineKind == TrackMatchInlineKind.Status) {
                                TangleText(
                                    text = model.detailsLabel,
                                    style = TangleTheme.typography.caption,
                                    color = tangleStatusColors.textMuted,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }

        if (menuOpen) {
            Popup(
                onDismissRequest = { menuOpen = false },
                properties = PopupProperties(focusable = true),
            ) {
                // Play leaves the card open so candidates can be previewed one after another. Any
                // other action closes the card before it reaches the caller.
                TrackMatchCard(
                    model = model,
                    sourceName = sourceName,
                    onAction = { action, track ->
                        if (action != TrackMatchAction.Play) menuOpen = false
                        onAction(action, track)
                    },
                )
            }
        }
    }
}

/**
 * The card has a fixed 280dp width, because min and max are equal, and a height cap of 400dp.
 */
private val MenuWidth = 280.dp
private val MenuHeight = 400.dp

/**
 * Builds the card as a vertical stack of optional sections: the heading, the found track, the
 * note, the action buttons, store offers and rejected tracks. A section is omitted when its data
 * is null or empty. Artwork clicks send Play with that row's track. Buy and UseRejected send their
 * row's track, and the model's own actions send null.
 */
@Composable
fun TrackMatchCard(
    model: TrackMatchCellModel,
    sourceName: String,
    onAction: (TrackMatchAction, FoundPlatformTrack?) -> Unit,
) {
    val spacingScale = TangleTheme.spacing
    TanglePopoverSurface(
        minWidth = MenuWidth,
        maxWidth = MenuWidth,
        maxHeight = MenuHeight,
        testTag = "combine-track-match-menu",
    ) {
        Column(
            modifier = Modifier.padding(spacingScale.space12),
            verticalArrangement = Arrangement.spacedBy(spacingScale.space12),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = model.label,
                style = TangleTheme.typography.caption,
                color = tangleExtendedColors.textTertiary,
            )

            // The found track is shown larger (56dp artwork) than offer and rejected rows (32dp).
            // Clicking its artwork sends Play with this track.
            model.foundTrack?.let { track ->
                TrackMatchCardTrack(
                    track = track,
                    artworkSize = 56.dp,
                    onClick = { onAction(TrackMatchAction.Play, track) },
                )
            }

            model.note?.let { note ->
                TangleText(
                    text = note,
                    style = TangleTheme.typography.caption,
                    color = tangleExtendedColors.textSecondary,
                )
            }

            // UseMatch is the only filled brand-toned button, and every other action is tonal and
            // neutral. Each tag ends with the action's enum name so tests can find the button.
            if (model.actions.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(spacingScale.space8),
                    verticalArrangement = Arrangement.spacedBy(spacingScale.space8),
                ) {
                    model.actions.forEach { action ->
                        val primary = action == TrackMatchAction.UseMatch
                        TangleButton(
                            label = actionLabel(action, sourceName, model),
                            onClick = { onAction(action, null) },
                            modifier = Modifier.testTag("combine-track-match-menu:${action.name}"),
                            size = TangleButtonSize.Small,
                            appearance = if (primary) TangleButtonAppearance.Filled else TangleButtonAppearance.Tonal,
                            tone = if (primary) TangleButtonTone.Brand else TangleButtonTone.Neutral,
                            leadingIcon = actionIcon(action),
                            trailingIcon = null,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Each offer row shows the offer's source label and confidence as its subtitle, for
            // example "Label · 87%", instead of album and duration.
            if (model.storeOffers.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(spacingScale.space8),
                    horizontalAlignment = Alignment.Start,
                ) {
                    TangleText(
                        text = "Buy at:",
                        style = TangleTheme.typography.caption,
                        color = tangleExtendedColors.textTertiary,
                    )
                    model.storeOffers.forEach { offer: StoreOffer ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weighted box takes the leftover width, so the Buy button is
                            // pushed to the row's end.
                            Box(modifier = Modifier.weight(1f)) {
                                TrackMatchCardTrack(
                                    track = offer.track,
                                    artworkSize = 32.dp,
                                    onClick = { onAction(TrackMatchAction.Play, offer.track) },
                                    subtitle = "${offer.track.sourceType.label} · ${offer.confidence}%",
                                )
                            }
                            // Here actionLabel is called without the model, unlike the main action
                            // buttons. The tag uses the source type's name, so two offers of the
                            // same source type get the same tag.
                            TangleButton(
                                label = actionLabel(TrackMatchAction.Buy, sourceName),
                                onClick = { onAction(TrackMatchAction.Buy, offer.track) },
                                modifier =
                                    Modifier.testTag(
                                        "combine-track-match-menu:Buy:${offer.track.sourceType.name}",
                                    ),
                                size = TangleButtonSize.ExtraSmall,
                                appearance = TangleButtonAppearance.Tonal,
                                tone = TangleButtonTone.Neutral,
                                leadingIcon = null,
                                trailingIcon = null,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            // Rejected tracks are drawn at 45% opacity. Each row still offers Play via its artwork
            // and a ghost UseRejected button that carries that track. The button tag is keyed by
            // idAtSource.
            if (model.rejected.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(spacingScale.space8),
                    horizontalAlignment = Alignment.Start,
                ) {
                    TangleText(
                        text = "Marked wrong",
                        style = TangleTheme.typography.caption,
                        color = tangleExtendedColors.textTertiary,
                    )
                    model.rejected.forEach { rejected ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier.weight(1f).alpha(0.45f),
                            ) {
                                TrackMatchCardTrack(
                                    track = rejected,
                                    artworkSize = 32.dp,
                                    onClick = { onAction(TrackMatchAction.Play, rejected) },
                                )
                            }
                            TangleButton(
                                label = actionLabel(TrackMatchAction.UseRejected, sourceName),
                                onClick = { onAction(TrackMatchAction.UseRejected, rejected) },
                                modifier =
                                    Modifier.testTag(
                                        "combine-track-match-menu:UseRejected:${rejected.idAtSource}",
                                    ),
                                size = TangleButtonSize.ExtraSmall,
                                appearance = TangleButtonAppearance.Ghost,
                                tone = TangleButtonTone.Neutral,
                                leadingIcon = null,
                                trailingIcon = null,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one track row: clickable artwork, the title, an optional artist, and a detail line. A
 * subtitle passed in replaces the line that buildTrackSubtitle would build.
 */
@Composable
private fun TrackMatchCardTrack(
    track: FoundPlatformTrack,
    artworkSize: Dp,
    onClick: () -> Unit,
    subtitle: String? = null,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TangleTheme.spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TrackMatchPlayableArtwork(
            track = track,
            artworkSize = artworkSize,
            onClick = onClick,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleTheme.spacing.space2),
            horizontalAlignment = Alignment.Start,
        ) {
            // A track without a title falls back to "Track" followed by its idAtSource, so the row
            // is never empty.
            TangleText(
                text = track.title ?: "Track ${track.idAtSource}",
                style = TangleTheme.typography.title,
                color = tangleExtendedColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            track.artist?.let { artist ->
                TangleText(
                    text = artist,
                    style = TangleTheme.typography.caption,
                    color = tangleExtendedColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            (subtitle ?: buildTrackSubtitle(track))?.let { detail ->
                TangleText(
                    text = detail,
                    style = TangleTheme.typography.caption,
                    color = tangleExtendedColors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Modifier.size with a single Dp makes the artwork a square of artworkSize. It is clipped to the
 * theme's small corner radius.
 */
@Composable
fun TrackMatchArtwork(
    track: FoundPlatformTrack,
    artworkSize: Dp,
) {
    // The remote URL is preferred over the local file path. When both are null, a null item is
    // passed on to MergeSplitDialogTrackArtwork, which shows the placeholder.
    val image: ImageItem? =
        track.coverUrl?.let { ImageItem.RemoteUrlItem(it) }
            ?: track.coverPath?.let { ImageItem.FileImageItem(it) }
    MergeSplitDialogTrackArtwork(
        item = image,
        modifier = Modifier.size(artworkSize).clip(RoundedCornerShape(TangleTheme.radius.small)),
    )
}

/** [TrackMatchArtwork] that plays the track when clicked. */
@Composable
private fun TrackMatchPlayableArtwork(
    track: FoundPlatformTrack,
    artworkSize: Dp,
    onClick: () -> Unit,
) {
    // Only the artwork is clickable, with a hand cursor. The title and artist text next to it do
    // not respond to clicks.
    Box(modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick)) {
        TrackMatchArtwork(track, artworkSize)
    }
}

/**
 * Joins the album and the formatted duration with " · ", skipping a blank album and a missing or
 * non-positive duration. For example, album "Blue" with 185 seconds gives "Blue · 3:05".
 */
fun buildTrackSubtitle(track: FoundPlatformTrack): String? {
    val parts = mutableListOf<String>()
    track.album?.takeIf { it.isNotBlank() }?.let(parts::add)
    track.durationSeconds?.takeIf { it > 0 }?.let { sec ->
        val minutes = sec / 60
        val seconds = sec % 60
        parts += "$minutes:${seconds.toString().padStart(2, '0')}"
    }
    // When both parts are skipped, the joined string is empty and the result is null, so callers
    // omit the line.
    return parts.joinToString(" · ").takeIf { it.isNotBlank() }
}

/** (icon, tint) for the cell tile, derived from [TrackMatchCellTone]. */
private fun TrackMatchCellTone.toneIconAndColor(): Pair<ImageVector, Color> =
    when (this) {
        // The when has no else branch, so adding a tone value fails to compile until it gets an
        // icon and tint here. NeedsCheck and Problem share a tint and differ only in their icon.
        TrackMatchCellTone.Progress -> AppIcons.clock() to Slate.s400
        TrackMatchCellTone.Found -> AppIcons.plus() to Emerald.bright
        TrackMatchCellTone.NeedsCheck -> AppIcons.question() to WarningPalette.base
        TrackMatchCellTone.Problem -> AppIcons.warning() to WarningPalette.base
        TrackMatchCellTone.Missing -> AppIcons.minus() to Slate.s600
    }

/**
 * These are the only actions TrackMatchInline may run straight from a cell click, and only when
 * one of them is the model's sole action.
 */
private val ConnectRetryActions = setOf(TrackMatchAction.Connect, TrackMatchAction.Retry)

/**
 * Gives the leading icon for the model's own action buttons. UseRejected and Buy map to null, and
 * the card builds those buttons with no leading icon anyway.
 */
private fun actionIcon(action: TrackMatchAction): ImageVector? =
    when (action) {
        TrackMatchAction.UseMatch -> AppIcons.check()
        TrackMatchAction.WrongMatch -> AppIcons.close()
        TrackMatchAction.SearchYourself -> AppIcons.magnifyingGlass()
        TrackMatchAction.NotOnPlatform -> AppIcons.minusCircle()
        TrackMatchAction.Retry -> AppIcons.arrowClockwise()
        TrackMatchAction.Connect -> AppIcons.link()
        TrackMatchAction.Play -> AppIcons.playFill()
        TrackMatchAction.Import -> AppIcons.folder()
        TrackMatchAction.UseRejected,
        TrackMatchAction.Buy,
        -> null
    }
