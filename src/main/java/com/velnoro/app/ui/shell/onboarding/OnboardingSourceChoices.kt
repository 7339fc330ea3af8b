/*
 * Renders onboarding import sources as a grid of checkbox-style cards, where each row can fade in
 * on its own through the caller's per-row alpha. The outer function splits the list into rows and
 * routes each card click. Clicks on available sources go to onSelect and clicks on unavailable
 * ones go to onUnavailable. Selection is never stored here: each card reads it from the caller's
 * selectedIds, so a click only changes what is shown after the caller updates that set. One
 * DragTargetState is shared, tracked at the column level and drawn as a mask inside every card.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow

import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleBadgeSize
import com.velnoro.p3.ui.designsystem.components.TangleCheckbox
import com.velnoro.p3.ui.designsystem.components.TangleInputSize
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.music.ui.designsystem.icons.brandStyleFor
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * Lays sources out row by row in the given order; columnCount must be positive, because chunked
 * throws for zero or negative sizes.
 */
@Composable
fun OnboardingSourceChoices(
    sources: List<PreviewSource>,
    selectedIds: Set<SourceId>,
    columnCount: Int,
    alphaForRow: (Int) -> Float,
    onSelect: (SourceId) -> Unit,
    onUnavailable: (PreviewSource) -> Unit,
    spotlight: DragTargetState,
    modifier: Modifier = Modifier
) {
    // Pointer tracking sits on the whole column, so the shared spotlight follows the pointer
    // across cards and the gaps between them.
    Column(
        modifier = modifier.trackSpotlightPointer(spotlight),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap),
        horizontalAlignment = Alignment.Start
    ) {
        // For example, five sources with columnCount 2 give rows of 2, 2 and 1, and alphaForRow is
        // called with 0, 1 and 2.
        sources.chunked(columnCount).forEachIndexed { rowIndex, rowSources ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = alphaForRow(rowIndex) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap)
            ) {
                // Every card gets weight 1f, so cards in a full row split the width evenly after
                // the spacedBy gaps.
                rowSources.forEach { source ->
                    OnboardingSourceChoiceCard(
                        source = source,
                        selected = source.id in selectedIds,
                        onClick = {
                            if (source.isAvailable) {
                                // Passes only the id, so toggling on or off is decided by the
                                // caller.
                                onSelect(source.id)
                            } else {
                                // Unavailable cards stay clickable and hand the whole source back,
                                // for example to explain why it cannot be chosen.
                                onUnavailable(source)
                            }
                        },
                        spotlight = spotlight,
                        modifier = Modifier.weight(1f)
                    )
                }
                // Pad the last row so every card keeps the same width
                repeat(columnCount - rowSources.size) {
                    // With columnCount 3 and a last row of one card, two weighted spacers fill the
                    // rest, so that card stays one third wide instead of stretching.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws a single card; its look and semantics come only from selected, hover and
 * source.isAvailable.
 */
@Composable
private fun OnboardingSourceChoiceCard(
    source: PreviewSource,
    selected: Boolean,
    onClick: () -> Unit,
    spotlight: DragTargetState,
    modifier: Modifier = Modifier
) {
    // Keyed by source.id, so a card slot reused for another source does not carry over hover
    // state; the clickable and the checkbox share it.
    val interactionSource = remember(source.id) { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    val shape = RoundedCornerShape(TangleDesignSystem.radii.card)
    // Only the SpotifyCsv source is retitled; its CSV origin is shown by the badge and the content
    // description instead.
    val displayTitle = if (source.id == SourceId.SpotifyCsv) "Spotify" else source.title

    // Background by selection, hover and availability
    val background = when {
        // Branch order matters: selection wins over availability, so a selected card shows the
        // secondary tones even if it is unavailable.
        selected && isHovered -> DesignColors.ContrastTheme.ContrastSecondary.tone4
        selected -> DesignColors.ContrastTheme.ContrastSecondary.tone3
        // Unselected unavailable cards ignore hover and keep tone3, so they give no hover
        // feedback.
        isHovered && source.isAvailable -> DesignColors.ContrastTheme.ContrastPrimary.tone4
        else -> DesignColors.ContrastTheme.ContrastPrimary.tone3
    }

    // Clip comes before background so the fill takes the rounded card shape; the spotlight mask
    // uses the brand accent for source.kind.
    val chipModifier = Modifier
        .clip(shape)
        .background(background)
        .sourceSpotlightMask(
            spotlight,
            brandStyleFor(source.kind.name).accent,
            TangleDesignSystem.radii.card,
            TangleDesignSystem.strokes.width2
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            role = Role.Checkbox,
            onClick = onClick
        )
        .pointerHoverIcon(PointerIcon.Hand)
        .semantics(mergeDescendants = true) {
            // Screen readers hear "Spotify(csv)" for the CSV source, standing in for the visual
            // badge, which is merged away.
            contentDescription = if (source.id == SourceId.SpotifyCsv) {
                "$displayTitle(csv)"
            } else {
                displayTitle
            }
            role = Role.Checkbox
            toggleableState = if (selected) ToggleableState.On else ToggleableState.Off
            // Unavailable takes priority in the spoken state, while toggleableState still reports
            // the real selection.
            stateDescription = when {
                !source.isAvailable -> "Unavailable"
                selected -> "Selected"
                else -> "Not selected"
            }
        }
        .testTag("ui-shell:onboarding:source-card:${source.id.name}")

    // The caller's weight modifier comes first and padding last, so the padding sits inside the
    // coloured, clickable area.
    Row(
        modifier = modifier
            .then(chipModifier)
            .padding(TangleDesignSystem.spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.contentGap)
    ) {
        // Branded icon, tinted when the source is unavailable
        TangleSourceIcon(
            kind = source.kind,
            modifier = Modifier.size(SizeTokens.IconSizes.size32),
            tint = if (source.isAvailable) null else DesignColors.LightTheme.LightPrimary.tone6
        )

        // Takes the space left between the icon and the checkbox.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemGap)
        ) {
            // Title
            TangleText(
                text = displayTitle,
                modifier = Modifier.weight(1f, fill = false),
                textStyle = TangleDesignSystem.typography.uiLgMedium,
                color = if (source.isAvailable) {
                    // Normal title colour; unavailable sources use the lighter tone6 below.
                    DesignColors.DarkTheme.DarkPrimary.tone1
                } else {
                    DesignColors.DarkTheme.DarkPrimary.tone6
                },
                maxLines = 2,
                softWrap = true,
                overflow = TextOverflow.Ellipsis
            )

            // CSV badge for Spotify-from-CSV path
            if (source.id == SourceId.SpotifyCsv) {
                // Placed right after the title, because the title's unfilled weight lets a short
                // title end before the badge.
                TangleBadge(text = "CSV", size = TangleBadgeSize.Small, outlined = false)
            }
        }

        // Disabled for unavailable sources, but the card's clickable still fires onUnavailable for
        // them.
        TangleCheckbox(
            checked = selected,
            onCheckedChange = null,      // parent handles selection
            size = TangleInputSize.Medium,
            enabled = source.isAvailable,
            interactionSource = interactionSource
        )
    }
}
