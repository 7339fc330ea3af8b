/*
 * Renders a fixed-width clickable card with a title, a one-line caption, an optional counter pill,
 * and an optional leading icon picked by the card's appearance. A single remembered interaction
 * source is passed to both the click and focus modifiers, and the hover state read from it decides
 * which of the data's two backgrounds is painted. The card row is built once as a content lambda,
 * then either wrapped in a tooltip area or emitted directly. Private helpers draw the counter pill
 * and the caption, and map list types to icons.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon

@Composable
fun TangleCard(
    data: TangleCardData,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembering the source keeps the same instance across recompositions, so the hover state
    // collected from it persists and is shared with the clickable and focusable modifiers below.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val spacing = TangleDesignSystem.spacing
    // Recomputed on every recomposition, so the background swaps as soon as the collected hover
    // state changes.
    val background = if (isHovered) data.hoverBackground else data.defaultBackground
    // Screen readers announce the non-empty text parts as one description.
    val description = listOf(data.title, data.secondary, data.counter)
        .filter { it.isNotEmpty() }
        .joinToString(", ")

    // Kept as a lambda so the same row can go to the tooltip area or be invoked directly. The
    // caller's modifier comes first in the chain, and padding comes last, so the background, click
    // target and semantics all cover the padded area.
    val content: @Composable () -> Unit = {
        Row(
            modifier = modifier
                .width(300.dp)
                .heightIn(min = 64.dp)
                .background(
                    color = background,
                    shape = RoundedCornerShape(TangleDesignSystem.radii.card),
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .focusable(interactionSource = interactionSource)
                .semantics {
                    // For example, title "Mix", an empty secondary and counter "12" give the
                    // description "Mix, 12".
                    contentDescription = description
                }
                .padding(
                    horizontal = spacing.space16,
                    vertical = spacing.space12,
                ),
            horizontalArrangement = Arrangement.spacedBy(spacing.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The source icon appears only when the appearance is Source and a source kind is
            // present; otherwise the text column starts at the card's edge.
            if (data.appearance == TangleCardAppearance.Source && data.source != null) {
                TangleSourceIcon(
                    kind = data.source,
                    modifier = Modifier.size(32.dp),
                )
            }
            // Weight 1f gives the text column all width left after the icon and the counter, so
            // long titles ellipsise instead of pushing the counter off the fixed 300dp card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.space2),
            ) {
                TangleText(
                    text = data.title,
                    style = TangleDesignSystem.typography.title,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                // The list-type icon needs both the List appearance and a non-null list type. In
                // every other case only the plain caption is shown.
                if (data.appearance == TangleCardAppearance.List && data.listType != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TangleIcon(
                            imageVector = listTypeIcon(data.listType),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DesignColors.LightTheme.LightPrimary.tone6,
                        )
                        CardSecondaryText(data.secondary)
                    }
                } else {
                    CardSecondaryText(data.secondary)
                }
            }
            // An empty counter string omits the pill entirely, including any dot.
            if (data.counter.isNotEmpty()) {
                // The pill is aligned to the bottom of the row rather than centred like the other
                // children.
                Box(
                    modifier = Modifier.align(Alignment.Bottom),
                    contentAlignment = Alignment.TopStart,
                ) {
                    CardCounter(
                        data.counter,
                        data.dotTone,
                        data.counterWarningPrefixLength,
                    )
                }
            }
        }
    }

    // With no tooltip the row is emitted bare, without a tooltip area wrapper.
    if (data.tooltip != null) {
        TangleTooltipArea(tooltip = { TangleTooltip(text = data.tooltip) }, content = content)
    } else {
        content()
    }
}

/**
 * Draws the counter as a pill with an optional coloured dot, then the text, optionally split so
 * its leading characters get a different colour.
 */
@Composable
private fun CardCounter(
    text: String,
    dotTone: TangleCardDotTone?,
    warningPrefixLength: Int,
) {
    val spacing = TangleDesignSystem.spacing
    val pillShape = RoundedCornerShape(TangleDesignSystem.radii.pill)
    Row(
        modifier = Modifier
            .background(
                color = DesignColors.ContrastTheme.ContrastPrimary.tone7,
                shape = pillShape,
            )
            .padding(horizontal = spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null tone draws no dot. Warning uses one colour and every other tone shares a second
        // colour.
        dotTone?.let {
            Box(
                modifier = Modifier
                    .size(SizeTokens.ChipSizes.size6)
                    .background(
                        color = if (it == TangleCardDotTone.Warning) {
                            DesignColors.LightTheme.LightBackground.tone1
                        } else {
                            DesignColors.LightTheme.LightTertiary.tone1
                        },
                        shape = pillShape,
                    ),
            )
        }
        // The leading characters of the counter are drawn in a separate colour.
        val warningPrefix = text.take(warningPrefixLength.coerceAtLeast(0))
        // This branch is reached only when the length is above zero, so drop never gets a negative
        // count. For example, "3/10" with length 1 draws "3" and then "/10". A length past the
        // text's end draws the whole text in the prefix colour plus an empty second text, and a
        // length of zero or below draws the text once in the normal colour.
        if (warningPrefix.isNotEmpty()) {
            TangleText(
                text = warningPrefix,
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkTertiary.tone2,
            )
            TangleText(
                text = text.drop(warningPrefixLength),
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )
        } else {
            TangleText(
                text = text,
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )
        }
    }
}

/**
 * Shared by both caption branches of the card so the caption style, single line and ellipsis stay
 * identical.
 */
@Composable
private fun CardSecondaryText(text: String) {
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.caption,
        color = DesignColors.DarkTheme.DarkPrimary.tone6,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The when is exhaustive over the list types. Both linked variants map to the same merge icon,
 * while playlists and tags each get their own icon.
 */
private fun listTypeIcon(type: TangleCardListType): ImageVector = when (type) {
    TangleCardListType.Playlist -> AppIcons.playlist
    TangleCardListType.Tag -> AppIcons.tag
    TangleCardListType.LinkedPlaylist,
    TangleCardListType.LinkedTag,
    -> AppIcons.arrowsMerge
}
