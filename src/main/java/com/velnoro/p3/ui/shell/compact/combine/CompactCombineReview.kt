/*
 * Renders the compact combine review as one lazy list: an optional row of filter chips, then at
 * most one status item picked by precedence, then one card per suggested match. Filter, card and
 * options-sheet choices reach the caller only as CombineCardAction values through onAction. The
 * one exception is a plain sheet dismissal, which only clears local state. The only state held
 * here is pendingSuggestion, the id of the card whose options sheet is open. Each card styles
 * itself from its combined flag and swaps its options button for settled actions once it has a
 * settled label.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.ui.shell.syncresolve.statusTextColor

/**
 * Everything shown comes from the state model. The only exception is whether the options sheet is
 * open, which is tracked locally so opening it needs no round trip through the caller.
 */
@Composable
fun CompactCombineReview(
    state: CombineReviewUiModel,
    onAction: (CombineCardAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // Null means no sheet; a card id means the sheet is open for that card. It is held with plain
    // remember, so an open sheet is not restored if the composition is recreated.
    var pendingSuggestion by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("ui-shell:compact-combine-review"),
        contentPadding =
            PaddingValues(
                start = spacing.space16,
                top = spacing.space8,
                end = spacing.space16,
                bottom = spacing.space24,
            ),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        // With an empty filter list no item is emitted at all, rather than an empty row that would
        // still take list spacing.
        if (state.filters.isNotEmpty()) {
            item(key = "filters") {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip's selected look comes straight from chip.selected; tapping only
                    // reports SelectFilter, so the highlight moves only when the caller sends new
                    // state.
                    state.filters.forEach { chip ->
                        TangleChip(
                            label = chip.label,
                            selected = chip.selected,
                            onClick = {
                                onAction(CombineCardAction.SelectFilter(chip.filter))
                            },
                            modifier = Modifier
                                .compactHitArea()
                                .testTag(CompactCombineTags.reviewFilterTag(chip.filter)),
                        )
                    }
                }
            }
        }

        when {
            // Only the first true branch emits an item, so status text wins over looking, and
            // looking wins over nothing-found. For example, status "Scanning…" with looking = true
            // shows the status text. When all three are false, no status item appears.
            state.status != null ->
                item(key = "looking") { CombineLookingState(text = state.status, modifier = Modifier.animateItem()) }
            // Shares the "looking" key with the status branch, so switching between status text
            // and the default text keeps the same list item.
            state.looking -> item(key = "looking") { CombineLookingState() }
            // Scanning is passed through so the retry button reflects a scan already in progress.
            state.nothingFound ->
                item(key = "nothing") {
                    CombineNothingFoundState(
                        scanning = state.scanning,
                        onFindMatches = { onAction(CombineCardAction.FindMatches) },
                    )
                }
        }

        // Card ids serve as lazy-list keys, so they must be unique within state.cards; LazyColumn
        // rejects duplicate keys.
        items(
            items = state.cards,
            key = { card -> card.id },
        ) { card ->
            CombineMatchCard(
                card = card,
                onOpenDetails = { onAction(CombineCardAction.OpenDetails(card.id)) },
                onOpenOptions = { pendingSuggestion = card.id },
                onAcknowledge = { onAction(CombineCardAction.Acknowledge(card.id)) },
                onUndo = { onAction(CombineCardAction.Undo(card.id)) },
                modifier = Modifier.animateItem(),
            )
        }
    }

    // The id is captured by let, so both sheet actions report the card the sheet was opened for.
    // Keep separate and Dismiss clear the id before reporting, which removes the sheet on the next
    // recomposition. onSheetDismiss closes it without sending any action.
    pendingSuggestion?.let { id ->
        CombineMatchOptionsSheet(
            onKeepSeparate = {
                pendingSuggestion = null
                onAction(CombineCardAction.KeepSeparate(id))
            },
            onDismiss = {
                pendingSuggestion = null
                onAction(CombineCardAction.Dismiss(id))
            },
            onSheetDismiss = { pendingSuggestion = null },
        )
    }
}

/**
 * Tapping anywhere on the card opens details. The header row holds either a check mark or a
 * confidence chip, then the reason and the trailing actions. List rows for the match follow
 * underneath.
 */
@Composable
fun CombineMatchCard(
    card: CombineMatchCardUiModel,
    onOpenDetails: () -> Unit,
    onOpenOptions: () -> Unit,
    modifier: Modifier = Modifier,
    onAcknowledge: () -> Unit = {},
    onUndo: () -> Unit = {},
) {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.card)
    // The same tone serves as both fill and border for combined cards, so the border blends into
    // the fill.
    val accent = DesignColors.ContrastTheme.ContrastSecondary.tone1
    // A combined card gets the strong stroke and an accent fill with a matching accent border (the contrast
    // secondary tone its light text reads on, as the combine's added pills and matching chips fill).
    // Other cards get the regular stroke in the primary accent tone.
    val strokeWidth = if (card.combined) TangleDesignSystem.strokes.strong else TangleDesignSystem.strokes.regular
    val strokeColor = if (card.combined) accent else DesignColors.AccentTheme.AccentPrimary.tone3

    // Modifier order matters here. clip comes first, so the fill and the click ripple follow the
    // rounded shape. The border is drawn after clickable, and padding comes last, so content sits
    // inside the border while the whole padded area stays tappable.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .then(if (card.combined) Modifier.background(accent) else Modifier)
            .clickable(
                onClickLabel = "Show details",
                onClick = onOpenDetails,
            )
            .border(strokeWidth, strokeColor, shape)
            .padding(
                start = spacing.space12,
                top = spacing.space4,
                end = spacing.space4,
                bottom = spacing.space12,
            )
            .testTag(CompactCombineTags.cardTag(card.id)),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A combined card shows a check instead of the confidence chip; otherwise the chip is
            // emphasized when card.strong is true.
            if (card.combined) {
                TangleIcon(
                    imageVector = AppIcons.check(),
                    contentDescription = null,
                    modifier = Modifier.testTag("ui-shell:compact-combine-card:combined-check"),
                    size = TangleIconSize.Icon16,
                    tint = DesignColors.LightTheme.LightPrimary.tone1,
                )
            } else {
                CombineConfidenceChip(text = card.confidenceLabel, emphasized = card.strong)
            }
            // weight(1f) lets the reason take whatever width is left, so the marker and trailing
            // actions keep their natural size.
            TangleText(
                text = card.reason,
                modifier = Modifier.weight(1f),
                style = TangleDesignSystem.typography.bodyStrong,
                color = statusTextColor(card.combined),
            )
            // The animation keys on the settled label itself, so changes between two non-null
            // labels also cross-fade, not only the switch to and from the options icon.
            val settled = card.settledLabel
            AnimatedContent(
                targetState = settled,
                transitionSpec = {
                    // Quick cross-fade between the options icon and the settled actions, without clipping.
                    fadeIn(animationSpec = tween(200))
                        .togetherWith(fadeOut(animationSpec = tween(80)))
                        .using(SizeTransform(clip = false))
                },
                label = "combine-card-actions",
            ) { state ->
                if (state != null) {
                    // Builds the row from the lambda's state rather than card.settledLabel, so the
                    // fading-out content keeps showing the label it had.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TangleText(
                            text = state,
                            style = TangleDesignSystem.typography.label,
                            color = statusTextColor(card.combined),
                        )
                        // Undo appears only when card.canUndo; OK is shown for every settled card.
                        if (card.canUndo) {
                            TangleButton(
                                label = "Undo",
                                onClick = onUndo,
                                modifier = Modifier.testTag(CompactCombineTags.cardUndoTag(card.id)),
                                size = TangleButtonSize.Small,
                                appearance = TangleButtonAppearance.Ghost,
                                tone = TangleButtonTone.Neutral,
                            )
                        }
                        TangleButton(
                            label = "OK",
                            onClick = onAcknowledge,
                            modifier = Modifier.testTag(CompactCombineTags.cardOkTag(card.id)),
                            size = TangleButtonSize.Small,
                            appearance = TangleButtonAppearance.Tonal,
                            tone = TangleButtonTone.Neutral,
                            leadingIcon = AppIcons.check(),
                        )
                    }
                } else {
                    // The 48 dp box gives the options icon a full touch target. Its own click
                    // handler takes the tap, so touching it opens the sheet instead of the card's
                    // details.
                    Box(
                        modifier =
                            Modifier
                                .size(48.dp)
                                .clickableNoIndication(onClick = onOpenOptions)
                                .compactHitArea()
                                .testTag(CompactCombineTags.cardOptionsTag(card.id)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This is the only control in the card with a content description, since
                        // the options icon has no visible label.
                        TangleIcon(
                            imageVector = AppIcons.dotsThree(),
                            contentDescription = "Match options",
                            size = TangleIconSize.Icon20,
                            tint = DesignColors.LightTheme.LightPrimary.tone4,
                        )
                    }
                }
            }
        }
        // Rows get no check handler, so the lists are read-only on the card; their text colour
        // follows the combined state like the header.
        Column(
            modifier = Modifier.padding(end = spacing.space8),
            verticalArrangement = Arrangement.Top,
        ) {
            card.lists.forEach { list ->
                CombineListRow(row = list, onCheck = null, color = statusTextColor(card.combined))
            }
        }
    }
}

/**
 * Shown while a scan is running: a progress icon and a status line.
 */
@Composable
private fun CombineLookingState(
    text: String = "Looking for matches in the background…",
    modifier: Modifier = Modifier,
) {
    // The default text is used for the plain looking state, while the review passes its own status
    // text when one is set.
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(vertical = spacing.space16)
                .testTag("ui-shell:compact-combine-review:looking"),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so its content description is null and the status line carries
        // the meaning.
        TangleIcon(
            imageVector = AppIcons.circleNotch(),
            contentDescription = null,
            size = TangleIconSize.Icon16,
            tint = DesignColors.LightTheme.LightSecondary.tone1,
        )
        TangleText(
            text = text,
            style = TangleDesignSystem.typography.body,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
    }
}

/**
 * Shown when no matches were found, with a `Find matches` button that is disabled while a scan
 * runs.
 */
@Composable
private fun CombineNothingFoundState(
    scanning: Boolean,
    onFindMatches: () -> Unit,
) {
    // Unlike the status item, this block takes no modifier, so its width and padding are fixed
    // here.
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = spacing.space16)
            .testTag("ui-shell:compact-combine-review:nothing-found"),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        TangleText(
            text = "No matches found",
            style = TangleDesignSystem.typography.title,
            color = DesignColors.DarkTheme.DarkPrimary.tone1,
        )
        TangleText(
            text =
                "Tangle didn’t find the same list on more than one platform. " +
                    "It checks again when your lists change.",
            style = TangleDesignSystem.typography.body,
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        // Scanning both disables the button and puts it in its loading state, so FindMatches
        // cannot be sent again while a scan runs.
        TangleButton(
            label = "Find matches",
            onClick = onFindMatches,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("ui-shell:compact-combine-review:find-matches"),
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            leadingIcon = AppIcons.magnifyingGlass(),
            enabled = !scanning,
            loading = scanning,
        )
    }
}
