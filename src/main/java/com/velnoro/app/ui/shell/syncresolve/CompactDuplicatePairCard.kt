/*
 * Renders the compact decision screen for one duplicate pair. It shows an optional header with a
 * back chevron and a counter, then a stacked deck whose top card can be swiped to merge or keep
 * separate. Below that come either three action buttons or a settled bar, and an optional bulk
 * button. The top card stacks the cover art, the confidence level, both track versions and
 * evidence chips, all read from one MergeSuggestionUiModel. The nullable outcome is the single
 * switch: while it is null the swipe and the buttons are live, and once it is set the swipe is
 * disabled and the settled bar replaces the buttons.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionTrackInfo
import com.velnoro.dedupe.ui.screens.settings.MergeSuggestionUiModel
import com.velnoro.mobile.ui.shell.host.CompactBackChevron
import com.velnoro.mobile.ui.shell.host.MobileBackHandler
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcons
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText

/**
 * The default swipeKey pairs the suggestion id with whether the pair is still undecided, so both a
 * new pair and a change of outcome give a new key. For example, undecided "s1" gives ("s1", true)
 * and after a decision gives ("s1", false). A swipe to merge calls onSwipeMerge, while the Merge
 * button calls onMerge. Keep separate uses the same onKeepSeparate for the swipe and the button.
 */
@Composable
internal fun CompactDuplicatePairCard(
    pair: MergeSuggestionUiModel,
    index: Int,
    total: Int,
    outcome: SyncResolveOutcome?,
    onBack: () -> Unit,
    onKeepSeparate: () -> Unit,
    onDismiss: () -> Unit,
    onMerge: () -> Unit,
    onSwipeMerge: () -> Unit,
    onOkAndNext: (() -> Unit)?,
    bulkButtonLabel: String?,
    onBulkButtonClick: () -> Unit,
    modifier: Modifier = Modifier,
    swipeKey: Any? = Pair(pair.suggestionId, outcome == null),
    showHeader: Boolean = true,
) {
    val spacing = TangleDesignSystem.spacing
    // The group is computed once and feeds the badge style, the confidence appearance and the
    // segment label, so all three agree.
    val confidenceGroup = pair.confidenceGroup()
    val confidenceStyle = confidenceStyle(group = confidenceGroup)
    // Back handling is always enabled, so system back calls onBack even when showHeader is false
    // and no chevron is drawn.
    MobileBackHandler(true, onBack = onBack)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                color = DesignColors.ContrastTheme.ContrastPrimary.instance.tone1,
            )
            .padding(horizontal = spacing.space16)
            .padding(top = if (showHeader) 0.dp else spacing.space8, bottom = spacing.space16)
            .testTag("resolve-duplicates-compact-detail"),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        if (showHeader) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                CompactBackChevron(
                    destination = "all pairs",
                    onClick = onBack,
                    testTag = "resolve-duplicates-detail-back",
                )
                // The weighted empty box takes all the free width, which pushes the counter to the
                // far end of the row.
                Box(modifier = Modifier.weight(1f))
                // index and total are printed as passed in, so the caller decides whether counting
                // starts at 0 or 1.
                TangleText(
                    text = "$index of $total",
                    style = TangleDesignSystem.typography.uiSmRegular,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                )
            }
        }

        // weight(1f) gives the deck whatever height the header, the action area and the bulk
        // button leave. The bottom padding leaves room for the deck layers, which are shifted down
        // by up to 16dp.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(bottom = spacing.space16),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both layers are drawn before the swipe card, so they sit behind it. The farther
            // layer is inset 20dp per side and dropped 16dp, and the nearer one is inset 10dp and
            // dropped 8dp, which gives a stepped stack.
            DeckLayer(
                offsetX = 20.dp,
                offsetY = 16.dp,
                color = DesignColors.ContrastTheme.ContrastPrimary.instance.tone3,
            )
            DeckLayer(
                offsetX = 10.dp,
                offsetY = 8.dp,
                color = Palettes.NeutralScale.tone9.copy(alpha = 0.6f),
            )
            // Swiping is enabled only while no outcome exists, so a settled pair cannot be decided
            // again by gesture. The committed direction maps onto the same callbacks the buttons
            // use, apart from the separate merge callback.
            CompactPairSwipe(
                key = swipeKey,
                enabled = outcome == null,
                onSwipe = { committed ->
                    when (committed) {
                        PairSwipe.Merge -> onSwipeMerge()
                        PairSwipe.KeepSeparate -> onKeepSeparate()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                true,
                true,
                true,
            ) {
                // Clip, background and border come before verticalScroll, so long content scrolls
                // inside the fixed rounded frame. The padding comes after the scroll, so it pads
                // the scrolled content and not the frame.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(20.dp))
                        .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5)
                        .border(
                            width = 1.dp,
                            color = DesignColors.AccentTheme.AccentPrimary.instance.tone3,
                            shape = RoundedCornerShape(20.dp),
                        )
                        .verticalScroll(rememberScrollState())
                        .padding(spacing.space16),
                    verticalArrangement = Arrangement.spacedBy(spacing.space12),
                    horizontalAlignment = Alignment.Start,
                ) {
                    PairCovers(pair = pair)
                    // The percentage comes straight from the model, and the colours come from the
                    // same confidence style as the group.
                    ResolveDuplicatesConfidenceLevel(
                        appearance = confidenceGroup.toAppearance(),
                        percentage = pair.scorePercent,
                        modifier = Modifier.fillMaxWidth(),
                        label = segmentTitle(confidenceGroup),
                        supportingText = "",
                        emphasisColor = confidenceStyle.badgeText,
                        countedColor = confidenceStyle.dot,
                    )
                    PairVersion(track = pair.trackA)
                    // A 1dp rule separates version A from version B.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(DesignColors.AccentTheme.AccentPrimary.instance.tone3),
                    )
                    PairVersion(track = pair.trackB)
                    // Of the remaining rows only real differences are shown as chips.
                    val evidence = buildEvidence(pair = pair)
                        .let { rows ->
                            rows.matches + rows.closeMatches +
                                rows.differencesOrUnavailable.filter {
                                    it.appearance == AnalysisCardMatchingDescriptionAppearance.Differ
                                }
                        }
                    // Chips appear in the order all matches, then close matches, then differing
                    // rows. When that list is empty the FlowRow is left out, so the card's
                    // spacedBy adds no empty gap.
                    if (evidence.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(spacing.space6),
                            verticalArrangement = Arrangement.spacedBy(spacing.space6),
                        ) {
                            evidence.forEach { row ->
                                EvidenceChip(row = row)
                            }
                        }
                    }
                }
            }
        }

        // outcome == null is the undecided state with three equal buttons. Otherwise the bar shows
        // outcomeDetail(outcome) with no undo callback, and the OK callback may itself be null.
        if (outcome == null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.Top,
            ) {
                PairAction(
                    label = "Keep separate",
                    icon = AppIcons.circlesThree,
                    highlighted = false,
                    testTag = "resolve-duplicates-detail-action-keep-separate",
                    onClick = onKeepSeparate,
                )
                PairAction(
                    label = "Dismiss",
                    icon = AppIcons.close,
                    highlighted = false,
                    testTag = "resolve-duplicates-detail-action-dismiss",
                    onClick = onDismiss,
                )
                // Merge is the only highlighted action, drawn filled and without a border.
                PairAction(
                    label = "Merge",
                    icon = AppIcons.intersect,
                    highlighted = true,
                    testTag = "resolve-duplicates-detail-action-merge",
                    onClick = onMerge,
                )
            }
        } else {
            SyncResolveSettledActions(
                layout = SyncResolveActionsLayout.Bar,
                message = outcomeDetail(outcome),
                onUndo = null,
                onOk = onOkAndNext,
                okTestTag = "resolve-duplicates-pair-action-ok",
                undoDescription = "Decide on this pair again.",
            )
        }

        // The bulk button is shown only when the caller supplies a label, and it is centred under
        // the actions.
        bulkButtonLabel?.let { label ->
            TangleButton(
                label = label,
                onClick = onBulkButtonClick,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Ghost,
                tone = TangleButtonTone.Neutral,
                null,
                null,
            )
        }
    }
}

/**
 * matchParentSize sizes the layer to the enclosing Box without taking part in its measurement. The
 * horizontal padding then narrows it by offsetX on each side, so an offsetX of 20dp makes the
 * layer 40dp narrower than the card. Padding comes before clip, so the rounded shape, fill and
 * border apply to the inset area, and offset shifts it down only after layout.
 */
@Composable
private fun BoxScope.DeckLayer(
    offsetX: Dp,
    offsetY: Dp,
    color: Color,
) {
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = Modifier
            .matchParentSize()
            .padding(horizontal = offsetX)
            .offset(y = offsetY)
            .clip(shape)
            .background(color)
            .border(
                width = 1.dp,
                color = DesignColors.AccentTheme.AccentPrimary.instance.tone4,
                shape = shape,
            ),
    )
}

/**
 * Both 136dp covers are centred in a 150dp band and moved 54dp to each side, so their centres are
 * 108dp apart and they overlap by about 28dp before rotation. Cover B is drawn second and sits on
 * top. clearAndSetSemantics hides the artwork from accessibility services.
 */
@Composable
private fun PairCovers(
    pair: MergeSuggestionUiModel,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        Cover(
            track = pair.trackA,
            modifier = Modifier
                .offset(x = (-54).dp)
                .graphicsLayer { rotationZ = -6f },
        )
        Cover(
            track = pair.trackB,
            modifier = Modifier
                .offset(x = 54.dp)
                .graphicsLayer { rotationZ = 6f },
        )
    }
}

/**
 * The caller's modifier is applied first, so its offset and rotation move the whole bordered tile,
 * artwork included.
 */
@Composable
private fun Cover(
    track: MergeSuggestionTrackInfo,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .size(136.dp)
            .clip(shape)
            .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone7)
            .border(
                width = 1.dp,
                color = DesignColors.AccentTheme.AccentPrimary.instance.tone2,
                shape = shape,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        comparisonArtwork(coverImage = track.coverImage)
    }
}

/**
 * Lays out one version as source icons, title, artists, albums and a row of four facts. The four
 * fact weights add up to 3.8, so the date takes about 33% of the row and the length and key take
 * about 21% each.
 */
@Composable
private fun PairVersion(
    track: MergeSuggestionTrackInfo,
) {
    val typography = TangleDesignSystem.typography
    val spacing = TangleDesignSystem.spacing
    val materialFaint = DesignColors.DarkTheme.DarkPrimary.instance.tone6
    val faint = DesignColors.DarkTheme.DarkPrimary.instance.tone8

    Column(verticalArrangement = Arrangement.spacedBy(spacing.space4)) {
        // The icon row merges its children into one node, described by sourcesDisplay, or "No
        // sources" when that is blank.
        Row(
            modifier = Modifier.semantics(mergeDescendants = true) {
                contentDescription = track.sourcesDisplay.ifBlank { "No sources" }
            },
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        ) {
            track.sourceKinds.forEach { source ->
                TangleSourceIcons(
                    source = source,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        PairVersionTitle(track = track)
        TangleText(
            text = track.artists,
            style = typography.uiMdRegular,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
        )
        // Several album names are joined with commas. An empty list or only blank names gives a
        // blank string, which shows the "No album" placeholder in the fainter tone.
        val album = track.albumNames.joinToString(separator = ", ")
        if (album.isBlank()) {
            TangleText(
                text = "No album",
                style = typography.uiSmRegular,
                color = faint,
            )
        } else {
            TangleText(
                text = album,
                style = typography.uiSmRegular,
                color = materialFaint,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Fact(track.durationDisplay, "No length", Modifier.weight(0.80f))
            Fact(track.releaseDateDisplay, "No date", Modifier.weight(1.25f))
            // When formatBpm returns null, the suffix is skipped and Fact falls back to "No BPM".
            Fact(formatBpm(track.bpm)?.let { "$it BPM" }, "No BPM", Modifier.weight(0.95f))
            Fact(track.key, "No key", Modifier.weight(0.80f))
        }
    }
}

/**
 * With no playback provider in the composition, the title is plain text and cannot be tapped. With
 * a provider, the whole row toggles playback for this track id. isPlaying is read during
 * composition, so the icon, colour and spoken label reflect the state as of the last
 * recomposition.
 */
@Composable
private fun PairVersionTitle(
    track: MergeSuggestionTrackInfo,
) {
    val playback = LocalResolveDuplicatesPlayback.current
    val titleStyle = TangleDesignSystem.typography.uiLgSemiBold
    if (playback == null) {
        TangleText(text = track.title, style = titleStyle)
        return
    }

    val isPlaying = playback.isPlaying(track.trackId)
    val interactionShape = RoundedCornerShape(TangleDesignSystem.radii.md)
    // clip comes before tangleClickable, so the touch feedback follows the rounded shape. Merging
    // descendants lets the button role and the Play or Pause description stand for the icon and
    // the text together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(interactionShape)
            .tangleClickable(
                onClick = { playback.onTogglePlay(track.trackId) },
            )
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = if (isPlaying) "Pause ${track.title}" else "Play ${track.title}"
            }
            .testTag(resolveDuplicatesPlayTestTag(trackId = track.trackId)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    if (isPlaying) DesignColors.ContrastTheme.ContrastSecondary.instance.tone8
                    else DesignColors.ContrastTheme.ContrastPrimary.instance.tone7,
                ),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                icon = if (isPlaying) AppIcons.pauseFill else AppIcons.playFill,
                contentDescription = null,
                size = TangleIconSize.Icon16,
                tint = DesignColors.LightTheme.LightPrimary.instance.tone1,
            )
        }
        TangleText(
            text = track.title,
            modifier = Modifier.weight(1f),
            style = titleStyle,
        )
    }
}

/**
 * A null or blank value shows the placeholder in the faint tone, and a present value shows in the
 * stronger tone. Text is kept to one line so the four weighted columns stay level. orEmpty() gives
 * a non-null String, because the null check is held in a local flag and does not smart-cast value.
 */
@Composable
private fun Fact(
    value: String?,
    placeholder: String,
    modifier: Modifier,
) {
    val present = !value.isNullOrBlank()
    TangleText(
        text = if (present) value.orEmpty() else placeholder,
        modifier = modifier,
        style = TangleDesignSystem.typography.uiSmRegular,
        color = if (present) {
            DesignColors.DarkTheme.DarkPrimary.instance.tone4
        } else {
            DesignColors.DarkTheme.DarkPrimary.instance.tone8
        },
        maxLines = 1,
    )
}

/**
 * Match and CloseMatch each get their own colours. Any other appearance, including Differ, falls
 * to the last pair. The first colour fills the chip and the second tints both the icon and the
 * text.
 */
@Composable
private fun EvidenceChip(
    row: ResolveDuplicatesEvidenceRow,
) {
    val colors = when (row.appearance) {
        AnalysisCardMatchingDescriptionAppearance.Match -> Pair(
            DesignColors.ContrastTheme.ContrastSecondary.instance.tone1,
            DesignColors.DarkTheme.DarkSecondary.instance.tone3,
        )
        AnalysisCardMatchingDescriptionAppearance.CloseMatch -> Pair(
            DesignColors.ContrastTheme.ContrastTertiary.instance.tone1,
            DesignColors.LightTheme.LightTertiary.instance.tone1,
        )
        else -> Pair(
            DesignColors.ContrastTheme.ContrastBackground.instance.tone1,
            DesignColors.DarkTheme.DarkTertiary.instance.tone2,
        )
    }
    // A 999dp corner radius is larger than any chip height, so the chip is always a full pill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(colors.first)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TangleIcon(
            icon = row.icon,
            contentDescription = null,
            size = TangleIconSize.Icon16,
            tint = colors.second,
        )
        TangleText(
            text = row.text,
            style = TangleDesignSystem.typography.uiXsMedium,
            color = colors.second,
        )
    }
}

/**
 * weight(1f) gives each of the three actions an equal share of the row's width at a fixed 64dp
 * height. A highlighted action gets a filled background and no border, and the others get the
 * plain fill plus a 1dp border.
 */
@Composable
private fun RowScope.PairAction(
    label: String,
    icon: ImageVector,
    highlighted: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .weight(1f)
            .height(64.dp)
            .clip(shape)
            .background(
                if (highlighted) DesignColors.ContrastTheme.ContrastSecondary.instance.tone7
                else DesignColors.ContrastTheme.ContrastPrimary.instance.tone3,
            )
            .then(
                if (highlighted) Modifier
                else Modifier.border(
                    width = 1.dp,
                    color = DesignColors.AccentTheme.AccentPrimary.instance.tone2,
                    shape = shape,
                ),
            )
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the label text below it already names the
        // action.
        TangleIcon(
            icon = icon,
            contentDescription = null,
            size = TangleIconSize.Icon24,
            tint = DesignColors.LightTheme.LightPrimary.instance.tone1,
        )
        TangleText(label, style = TangleDesignSystem.typography.uiXsMedium)
    }
}
