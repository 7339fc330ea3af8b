/*
 * Renders the sync review screen's per-row decision controls and its collapsible "not synced"
 * section in Compose. Row controls read their callbacks from SyncResolveUtils.actionsLocal and
 * their flags from actions.actionsFor, then show an undo chip, a keep link or an overflow menu
 * whose popup is placed by menuPositionProvider or, for a given point such as one reported by
 * onSecondaryClick, by offsetPositionProvider. The section turns playlist changes into playlist
 * groups via SyncResolveUtils.visibleHeldRows and keeps the last non-empty groups so its exit
 * animation has content. Its header shows an animated count that flashes when the total grows, and
 * the expanded body lays the rows out as a table or, on compact chrome, as stacked cells.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider

import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.review.HoldReason
import com.velnoro.player.ui.components.ListSection
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleBadgeSize
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleChipSize
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogActions
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleMenu
import com.velnoro.p3.ui.designsystem.components.TangleMenuItem
import com.velnoro.p3.ui.designsystem.components.TangleMenuSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.handCursor
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors as TangleColors
import com.velnoro.p3.ui.designsystem.tokens.TangleMotion
import com.velnoro.p3.ui.designsystem.tokens.TangleSizes
import com.velnoro.p3.ui.designsystem.tokens.sectionEnterTransition
import com.velnoro.p3.ui.designsystem.tokens.sectionExitTransition
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.p3.ui.testtags.TestTags

/**
 * Per-row decision cluster: an undo chip for decided rows, or a notice with a keep
 * button for ignored or undone rows.
 */
@Composable
internal fun SyncReviewRowDecision(
    change: PlaylistChange,
    track: TrackChange,
    previewMatches: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    showSubtitle: Boolean = false,
    labelOverride: String? = null,
    embeddedInTableRow: Boolean = false,
) {
    // Without an actions provider in composition nothing is rendered, so callers must supply
    // SyncResolveUtils.actionsLocal above this composable.
    val actions = SyncResolveUtils.actionsLocal.current ?: return
    val row = actions.actionsFor(change, track)
    // A row with none of the four flags set emits no Row at all, so the caller's modifier and
    // spacing take no room in that case.
    if (!row.canUndo && !row.undone && !row.ignored && !row.willIgnore) {
        // Nothing to render while the row is suppressed.
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decided rows (not ignored, not about to be ignored, not undone) get the undo chip;
            // every other row that reached here gets the notice plus keep button.
            if (!row.ignored && !row.willIgnore && !row.undone) {
                // Even a decided row shows the chip only when one of these three flags is set, so
                // a non-compact row with no preview match and no subtitle renders an empty Row.
                if (previewMatches || showSubtitle || compact) {
                    // Label fallback: labelOverride wins, else the operation label of the first
                    // entry in track.changes (first in the map's iteration order), else the
                    // generic change word when changes is empty.
                    val label = labelOverride ?: track.changes.values.firstOrNull()?.let(SyncResolveUtils::operationLabel) ?: SyncResolveUtils.changeWord()
                    SyncReviewUndoChip(
                        label = label,
                        itemName = track.title ?: SyncResolveUtils.defaultTrackLabel(),
                        tag = track.trackKey,
                        onClick = remember(actions, change, track) { { actions.onUndo(change, track) } },
                    )
                }
            } else {
                // Undone rows show the plain ignored word; otherwise the notice text is built from
                // the first hold, and a null is passed when holds is empty.
                val text = if (row.undone) SyncResolveUtils.ignoredWord() else SyncResolveUtils.ignoredNoticeText(track.holds.values.firstOrNull())
                // Inside a table row the notice is plain single-line primary text with the undone
                // test tag; elsewhere it is an extra-small badge.
                if (embeddedInTableRow) {
                    TangleText(
                        text = text,
                        modifier = Modifier.testTag(TestTags.syncUndone(track.trackKey)),
                        style = TangleDesignSystem.typography.body,
                        color = TangleColors.Text.Neutral.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    TangleBadge(text, size = TangleBadgeSize.XSmall)
                }
                // The keep button routes by state: an already ignored row calls onStopIgnoring,
                // while willIgnore and undone rows call onKeep. Its size follows the same
                // table-row switch as the notice.
                TangleButton(
                    label = SyncResolveUtils.keepLabel(),
                    onClick = { if (row.ignored) actions.onStopIgnoring(change, track) else actions.onKeep(change, track) },
                    modifier = Modifier.testTag(TestTags.syncKeep(track.trackKey)),
                    size = if (embeddedInTableRow) TangleButtonSize.Small else TangleButtonSize.ExtraSmall,
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Neutral,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Always shows the generic undo label on screen; label and itemName feed only the accessibility
 * description, and tag only forms the test tag.
 */
@Composable
internal fun SyncReviewUndoChip(
    label: String,
    itemName: String,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TangleChip(
        label = SyncResolveUtils.undoLabel(),
        selected = false,
        onClick = onClick,
        modifier = modifier,
        size = TangleChipSize.Small,
        leadingIcon = AppIcons.arrowCounterClockwise(),
        showClose = false,
        contentDescription = SyncResolveUtils.undoLabelFor(label, itemName),
        testTag = TestTags.syncUndo(tag),
    )
}

/**
 * The small "..." overflow button that opens the row actions menu in a popup.
 */
@Composable
internal fun SyncReviewMoreActionsButton(
    actionName: String,
    itemName: String,
    showMenu: Boolean,
    onOpenMenu: () -> Unit,
    canIgnore: Boolean,
    onUndo: () -> Unit,
    onIgnore: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box is the popup anchor, so anchorBounds in the position provider are the bounds of this
    // Box.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val iconData = AppIcons.dotsThree()
        val label = SyncResolveUtils.moreActionsLabel(actionName)
        // The button only asks the caller to open the menu; showMenu, owned by the caller, decides
        // whether the popup exists.
        TangleIconButton(
            onClick = onOpenMenu,
            modifier = Modifier.handCursor().testTag(TestTags.syncMenuUndo(itemName)),
            icon = iconData,
            contentDescription = label,
            size = TangleIconButtonSize.ExtraSmall,
            appearance = TangleButtonAppearance.Ghost,
            tone = TangleButtonTone.Neutral,
        )

        // The same onDismiss is given to the popup and the menu, so both outside dismissal and
        // choosing an item close it. offset is null so the menu renders inline inside this popup
        // rather than opening a second one.
        if (showMenu) {
            SyncReviewMenuPopup(
                positionProvider = menuPositionProvider(),
                onDismissRequest = onDismiss,
                content = {
                    SyncReviewRowActionsMenu(
                        canIgnore = canIgnore,
                        onUndo = onUndo,
                        onIgnore = onIgnore,
                        onDismiss = onDismiss,
                        undoTestTag = TestTags.syncRowMenuUndo(itemName),
                        ignoreTestTag = TestTags.syncRowMenuIgnore(itemName),
                        offset = null,
                    )
                },
            )
        }
    }
}

/**
 * Places the popup right-aligned below the anchor; flips above when it doesn't fit,
 * otherwise clamps into the window.
 */
internal fun menuPositionProvider(): PopupPositionProvider {
    return object : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect,
            windowSize: IntSize,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize,
        ): IntOffset {
            // Right-aligns the popup's right edge with the anchor's right edge, clamped to the
            // window. The upper bound is floored at 0 so coerceIn never gets max < min when the
            // popup is wider than the window. Example: anchor right 300, popup width 200, window
            // 1000 gives x = 100; anchor right 150 gives -50, clamped to 0.
            val x = (anchorBounds.right - popupContentSize.width).coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
            // Below-anchor if it fits; otherwise flip above; otherwise clamp.
            val belowY = anchorBounds.bottom
            // Top edge the popup would need for its bottom to touch the anchor's top.
            val aboveY = anchorBounds.top - popupContentSize.height
            // Example with a window height of 800 and an anchor spanning 700..720: a 150-tall
            // popup fails below (720 + 150 = 870 > 800) and fits above at 550. A 750-tall popup
            // fails both (above is -50) and is clamped to 800 - 750 = 50.
            val y = when {
                belowY + popupContentSize.height <= windowSize.height -> belowY
                aboveY >= 0 -> aboveY
                else -> (windowSize.height - popupContentSize.height).coerceAtLeast(0)
            }
            return IntOffset(x, y)
        }
    }
}

/**
 * Row actions menu with Undo and, when allowed, Ignore. Shown inline, or in a popup
 * at [offset] when one is given. Takes focus when first shown.
 */
@Composable
internal fun SyncReviewRowActionsMenu(
    canIgnore: Boolean,
    onUndo: () -> Unit,
    onIgnore: () -> Unit,
    onDismiss: () -> Unit,
    undoTestTag: String,
    ignoreTestTag: String,
    offset: IntOffset? = null,
) {
    // Remembered so the same requester stays attached to the menu across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once each time the menu enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    val menuContent: @Composable () -> Unit = {
        TangleMenu(
            modifier = Modifier.focusRequester(focusRequester).focusable(),
            testTag = "ui-shell:sync-review:row-menu",
        ) {
            TangleMenuSection {
                // Selecting an item calls onDismiss first and then the action, so the menu is
                // closed before undo runs.
                TangleMenuItem(
                    label = SyncResolveUtils.undoLabel(),
                    onClick = {
                        onDismiss()
                        onUndo()
                    },
                    icon = AppIcons.arrowCounterClockwise(),
                    testTag = undoTestTag,
                )
                // Ignore needs both the caller's canIgnore and the ambient ignoreEnabledLocal; the
                // local is only read when canIgnore is true.
                val ignoreAllowed = if (canIgnore) SyncResolveUtils.ignoreEnabledLocal.current else false
                if (ignoreAllowed) {
                    TangleMenuItem(
                        label = SyncResolveUtils.ignoreLabel(),
                        onClick = {
                            onDismiss()
                            onIgnore()
                        },
                        icon = AppIcons.eyeSlash(),
                        testTag = ignoreTestTag,
                    )
                }
            }
        }
    }
    // With no offset the menu is emitted in place, for callers that already host it, such as
    // SyncReviewMoreActionsButton's popup.
    if (offset == null) {
        menuContent()
        return
    }
    // With an offset the menu gets its own popup at that point, dismissed through the same
    // onDismiss.
    SyncReviewMenuPopup(
        positionProvider = offsetPositionProvider(offset),
        onDismissRequest = onDismiss,
        content = { menuContent() },
    )
}

/**
 * Reports secondary-button presses with their position.
 */
internal fun Modifier.onSecondaryClick(onClick: (IntOffset) -> Unit): Modifier =
    pointerInput(Unit) {
        // Loops for as long as the pointerInput coroutine lives. Because the key is Unit, the
        // handler is not restarted when the modifier is applied again.
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Only press events with the secondary button held are reported. The event is not
                // consumed, so other pointer handlers on the element still receive it.
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    // Uses the first pointer change's position, local to the modified element,
                    // truncated to whole pixels.
                    val position = event.changes.first().position
                    onClick(IntOffset(position.x.toInt(), position.y.toInt()))
                }
            }
        }
    }

@Composable
internal fun SyncReviewUndoConfirmationDialog(
    confirmation: SyncReviewUndoConfirmation,
    targetName: String,
    onConfirm: (dontShowAgain: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed by rowKey, so the checkbox starts unchecked again whenever the dialog is shown for a
    // different row, while surviving configuration changes for the same row.
    var dontShowAgain by rememberSaveable(confirmation.rowKey) { mutableStateOf(false) }
    // Confirm passes the checkbox state at click time; Cancel and outside dismissal both go to
    // onDismiss without a value.
    TangleDialog(
        header = TangleDialogHeader(title = confirmation.title),
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("ui-shell:sync-review:undo-dialog"),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogActions(
            confirmLabel = SyncResolveUtils.undoLabel(),
            onConfirm = { onConfirm(dontShowAgain) },
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            confirmModifier = Modifier.testTag("ui-shell:sync-review:undo-dialog:confirm"),
        ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.large)) {
            TangleText(
                text = confirmation.body,
                style = TangleDesignSystem.typography.body,
                color = TangleColors.Text.Neutral.primary,
            )
            // When the offer is off the checkbox is never shown, so dontShowAgain stays false and
            // confirm always reports false.
            if (confirmation.offerDontShowAgain) {
                TangleInputOption(
                    type = TangleInputOptionType.Checkbox,
                    label = SyncResolveUtils.dontShowAgainLabel(),
                    checked = dontShowAgain,
                    onChange = { dontShowAgain = it },
                    modifier = Modifier.fillMaxWidth(),
                    description = SyncResolveUtils.dontShowAgainHint(targetName),
                    testTag = "ui-shell:sync-review:undo-dialog:dont-show-again",
                )
            }
        }
    }
}

/**
 * Not Synced section — held rows grouped by playlist, with a collapsible header,
 * column header, artwork column and directional count transitions.
 */
@Composable
internal fun SyncReviewNotSyncedSection(
    rows: List<PlaylistChange>,
    targetName: String,
    modifier: Modifier = Modifier,
) {
    // Grouped by playlist; an empty result hides the whole section.
    val visibleRows = SyncResolveUtils.visibleHeldRows(rows)
    // Holds the last non-empty rows so the exit animation still has content to show.
    val stickySectionRows = remember { arrayOf(visibleRows) }
    // The holder is updated during composition only with non-empty groups. When the list empties,
    // the exit animation keeps drawing the last groups instead of an empty table. Writing to the
    // array does not trigger recomposition.
    if (visibleRows.isNotEmpty()) stickySectionRows[0] = visibleRows
    val reduceMotion = LocalReduceMotion.current

    // Enter and exit transitions come from the design tokens and honour reduced motion.
    AnimatedVisibility(
        visible = visibleRows.isNotEmpty(),
        modifier = modifier.fillMaxWidth(),
        enter = sectionEnterTransition(reduceMotion),
        exit = sectionExitTransition(reduceMotion),
    ) {
        // Always fed the held copy, never visibleRows directly, so content and visibility can
        // differ during the exit.
        SyncReviewNotSyncedContent(stickySectionRows[0], targetName, reduceMotion)
    }
}

@Composable
private fun SyncReviewNotSyncedContent(
    groups: List<SyncReviewNotSyncedPlaylistGroup>,
    targetName: String,
    reduceMotion: Boolean,
) {
    // Total held rows across all playlist groups; this drives the header count, its transition
    // direction and the arrival flash.
    val total = groups.sumOf { it.rows.size }
    // The section starts collapsed, and the expanded state survives configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }

    val spacing = TangleDesignSystem.spacing
    val sectionShape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    // Progress runs from 1 down to 0 after the total grows and stays at 0 otherwise.
    val flashProgress = rememberNotSyncedArrivalFlash(total, reduceMotion)
    // The header draws this colour with its alpha multiplied by the flash progress, so a progress
    // of 0 draws fully transparent and 1 draws the token's own alpha.
    val flashColor = TangleColors.Surface.Muted.highlight
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(sectionShape)
            .border(TangleDesignSystem.borders.thin, TangleColors.Border.Neutral.subtle, sectionShape)
            .testTag("ui-shell:sync-review:not-synced"),
    ) {
        // Section header: animated count and expand toggle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind { drawRect(flashColor.copy(alpha = flashColor.alpha * flashProgress.value)) }
                .pointerHoverIcon(PointerIcon.Hand)
                .tangleClickable(onClick = { expanded = !expanded })
                .padding(horizontal = spacing.extraLarge, vertical = spacing.large)
                .testTag("ui-shell:sync-review:not-synced:header"),
            horizontalArrangement = Arrangement.spacedBy(spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The direction is chosen from the count change: going from 3 to 5 is forward, so the
            // new number rises from below while the old one leaves upward; going from 5 to 3
            // reverses both.
            AnimatedContent(
                targetState = total,
                modifier = Modifier.weight(1f),
                transitionSpec = { contentTransform(targetState > initialState, reduceMotion) },
                label = "not-synced-count",
            ) { count ->
                TangleText("$count not synced")
            }
            // The caret and its accessibility label both follow expanded; the whole header row is
            // the click target.
            TangleIcon(
                icon = if (expanded) AppIcons.caretUp() else AppIcons.caretDown(),
                contentDescription = toggleExpandLabel(expanded),
                size = TangleIconSize.Icon16,
                tint = TangleColors.Icon.Neutral.secondary,
            )
        }

        // The table body uses the same section transitions as the outer visibility.
        AnimatedVisibility(
            visible = expanded,
            enter = sectionEnterTransition(reduceMotion),
            exit = sectionExitTransition(reduceMotion),
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Compact chrome drops the "why" and action header columns, and rows stack the
                // reason under the track text.
                val compact = ShellChromeLocals.chrome.current == ShellChrome.Compact
                SyncReviewNotSyncedTableHeader(compact)
                // Groups are keyed by tagIdAtSource, so each playlist keeps its identity and item
                // animations when the list changes.
                ListSection(items = groups, key = { it.tagIdAtSource }, reduceMotion = reduceMotion) { group ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(TangleColors.Surface.Muted.highlight)
                                .padding(horizontal = spacing.extraLarge, vertical = spacing.medium)
                                .testTag(TestTags.syncNotSyncedPlaylist(group.tagIdAtSource)),
                            horizontalArrangement = Arrangement.spacedBy(spacing.medium),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TangleIcon(
                                icon = AppIcons.playlist(),
                                contentDescription = null,
                                size = TangleIconSize.Icon16,
                                tint = TangleColors.Icon.Neutral.secondary,
                            )
                            TangleText(
                                text = group.name,
                                modifier = Modifier.weight(1f, fill = false),
                                style = TangleDesignSystem.typography.caption,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            TangleText(
                                text = group.rows.size.toString(),
                                style = TangleDesignSystem.typography.body,
                                color = TangleColors.Text.Neutral.secondary,
                            )
                        }
                        // Rows are keyed by identityKey within their playlist group.
                        ListSection(items = group.rows, key = { it.identityKey }, reduceMotion = reduceMotion) { row ->
                            SyncReviewNotSyncedTableRowView(row, targetName, compact)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SyncReviewNotSyncedTableHeader(compact: Boolean) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.extraLarge, vertical = spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(spacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // This spacer matches the artwork width so the track column header lines up with the row
        // text.
        Spacer(modifier = Modifier.width(ItemAnimations.artworkSize()))
        TangleText(
            text = SyncResolveUtils.trackWord(),
            modifier = Modifier
                .weight(1f)
                .testTag("ui-shell:sync-review:not-synced:column:track"),
            style = TangleDesignSystem.typography.caption,
            color = TangleColors.Text.Neutral.secondary,
        )
        if (!compact) {
            // The start padding equals the reason icon width plus spacing, so the header text
            // lines up with the reason text rather than the icon.
            TangleText(
                text = SyncResolveUtils.whyNotSyncedLabel(),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = TangleSizes.Icon.small + spacing.medium)
                    .testTag("ui-shell:sync-review:not-synced:column:why"),
                style = TangleDesignSystem.typography.caption,
                color = TangleColors.Text.Neutral.secondary,
            )
            // An empty box as wide as the action column, so the columns above align with the row
            // buttons.
            Box(modifier = Modifier.width(TangleSizes.Button.width))
        }
    }
}

private fun contentTransform(forward: Boolean, reduced: Boolean): ContentTransform {
    // Entering content fades over 200 ms, while the outgoing content fades in 80 ms, so the old
    // count clears quickly.
    val enterSpec = tween<Float>(durationMillis = 200, easing = TangleMotion.Easing.standard)
    val exitSpec = tween<Float>(durationMillis = 80, easing = TangleMotion.Easing.standard)
    // Reduced motion keeps only the crossfade, with no vertical movement.
    if (reduced) {
        return fadeIn(animationSpec = enterSpec) togetherWith fadeOut(animationSpec = exitSpec)
    }
    val slideSpec = tween<IntOffset>(durationMillis = 200, easing = TangleMotion.Easing.standard)
    val direction = if (forward) 1 else -1
    // A positive offset starts below the final position. Example: for 20-pixel-tall content moving
    // forward, the new text starts 10 px lower and the old text ends 10 px higher.
    val enter = slideInVertically(animationSpec = slideSpec) { full -> direction * full / 2 } + fadeIn(animationSpec = enterSpec)
    val exit = slideOutVertically(animationSpec = slideSpec) { full -> -direction * full / 2 } + fadeOut(animationSpec = exitSpec)
    return enter togetherWith exit
}

@Composable
private fun SyncReviewNotSyncedTableRowView(
    row: SyncReviewNotSyncedTableRow,
    targetName: String,
    compact: Boolean,
) {
    val spacing = TangleDesignSystem.spacing
    val track = row.track
    // This is a lambda for NoMatch and UncertainMatch rows; for other reasons it is null.
    val match = syncReviewNotSyncedMatch(row)
    // Merges the track text and reason into one semantics node carrying the row test tag, so tests
    // and accessibility treat them as one unit.
    val textModifier = Modifier.semantics(mergeDescendants = true) { testTag = TestTags.syncRow(track.trackKey) }
    val rowModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = spacing.extraLarge, vertical = spacing.medium)
    if (compact) {
        // ---- Compact: reason stacked under the track text ----
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(spacing.small),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SyncReviewNotSyncedArtwork(track)
                Column(modifier = Modifier.weight(1f).then(textModifier)) {
                    SyncReviewNotSyncedTrackText(track)
                    // In compact layout a row that continues a run of the same reason, and has no
                    // match label, shows only the track text.
                    if (row.firstOfReasonRun || match != null) {
                        SyncReviewNotSyncedWhyCell(row, targetName, row.firstOfReasonRun, match)
                    }
                }
                SyncReviewNotSyncedAction(row)
            }
        }
    } else {
        // ---- Table row: track and reason side by side ----
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SyncReviewNotSyncedArtwork(track)
            Row(
                modifier = Modifier.weight(1f).then(textModifier),
                horizontalArrangement = Arrangement.spacedBy(spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SyncReviewNotSyncedTrackText(track, Modifier.weight(1f))
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // In the table layout such continuing rows get a 1 dp rule across the reason
                    // column in place of repeating the reason.
                    if (!row.firstOfReasonRun && match == null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(TangleColors.Border.Neutral.subtle),
                        )
                    } else {
                        // Here showReason is false for continuing rows, so only their match label
                        // is drawn.
                        SyncReviewNotSyncedWhyCell(row, targetName, row.firstOfReasonRun, match)
                    }
                }
            }
            SyncReviewNotSyncedAction(row)
        }
    }
}

@Composable
private fun SyncReviewNotSyncedArtwork(track: TrackChange) {
    // The artwork is sized to the same width the header spacer reserves.
    ItemAnimations.TangleArtwork(
        url = track.albumArt,
        modifier = Modifier
            .size(ItemAnimations.artworkSize())
            .testTag(TestTags.syncNotSyncedArtwork(track.trackKey)),
    )
}

@Composable
private fun SyncReviewNotSyncedTrackText(track: TrackChange, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // A null title falls back to the default track label.
        val title = track.title ?: SyncResolveUtils.defaultTrackLabel()
        TangleText(
            text = title,
            style = TangleDesignSystem.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null or blank artist gives no second line, so the row is one line tall.
        val subtitle = track.artist?.takeIf { it.isNotBlank() }
        if (subtitle != null) {
            TangleText(
                text = subtitle,
                style = TangleDesignSystem.typography.body,
                color = TangleColors.Text.Neutral.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun syncReviewNotSyncedMatch(row: SyncReviewNotSyncedTableRow): (@Composable () -> Unit)? {
    // Only the two matching-related reasons get a match label; whatever ItemAnimations.matchLabel
    // returns is passed through, with the default track label as its first argument.
    if (row.reason == HoldReason.NoMatch || row.reason == HoldReason.UncertainMatch) {
        return ItemAnimations.matchLabel(SyncResolveUtils.defaultTrackLabel(), row.track.title, row.track.artist)
    }
    return null
}

@Composable
private fun SyncReviewNotSyncedWhyCell(
    row: SyncReviewNotSyncedTableRow,
    targetName: String,
    showReason: Boolean,
    match: (@Composable () -> Unit)?,
) {
    val spacing = TangleDesignSystem.spacing
    // Without a reason, the match label is indented by the icon width plus spacing so it lines up
    // with the reason text of the rows above.
    if (!showReason) {
        // Only the match label, aligned with the reason text of other rows.
        if (match != null) {
            Box(modifier = Modifier.padding(start = TangleSizes.Icon.small + spacing.medium)) {
                match()
            }
        }
        return
    }
    // The full reason cell has an icon chosen per reason, a one-line label, a two-line explanation
    // and then the optional match label.
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleIcon(
            icon = iconForHoldReason(row.reason),
            contentDescription = null,
            size = TangleIconSize.Icon16,
            tint = TangleColors.Icon.Neutral.secondary,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.extraSmall),
        ) {
            TangleText(
                text = SyncResolveUtils.holdReasonLabel(row.reason, targetName),
                style = TangleDesignSystem.typography.body,
                color = TangleColors.Text.Neutral.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = SyncResolveUtils.holdReasonText(row.reason, targetName),
                style = TangleDesignSystem.typography.body,
                color = TangleColors.Text.Neutral.secondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (match != null) {
                match()
            }
        }
    }
}

@Composable
private fun SyncReviewNotSyncedAction(row: SyncReviewNotSyncedTableRow) {
    // The action cell always has the button-column width, so every row's track and reason columns
    // end at the same place.
    val track = row.track
    Box(
        modifier = Modifier.width(TangleSizes.Button.width),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Hidden and ignored rows get a "show again" link that calls onStopIgnoring. If no actions
        // provider is present, the click does nothing.
        if (row.reason == HoldReason.UserHidden || row.reason == HoldReason.Ignored) {
            val actions = SyncResolveUtils.actionsLocal.current
            TangleButton(
                label = SyncResolveUtils.showAgainLabel(),
                onClick = { actions?.onStopIgnoring?.invoke(row.preview, track) },
                modifier = Modifier.testTag(TestTags.syncShowAgain(track.trackKey)),
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                maxLines = 1,
            )
        } else {
            // Other holds reuse the row decision cluster. Because compact is true, a decided row
            // shows its undo chip even though previewMatches is false, and it renders nothing when
            // the row has no flags set.
            SyncReviewRowDecision(
                change = row.preview,
                track = track,
                previewMatches = false,
                compact = true,
                embeddedInTableRow = true,
            )
        }
    }
}

/**
 * This is a when expression without else, so it must cover every HoldReason; adding a reason
 * requires choosing its icon here.
 */
private fun iconForHoldReason(reason: HoldReason): ImageVector =
    when (reason) {
        HoldReason.UserHidden, HoldReason.Ignored -> AppIcons.eyeSlash()
        HoldReason.Reverted -> AppIcons.arrowCounterClockwise()
        HoldReason.UnsupportedTrack -> AppIcons.musicNote()
        HoldReason.NoMatch -> AppIcons.magnifyingGlass()
        HoldReason.UncertainMatch -> AppIcons.question()
        HoldReason.Restricted, HoldReason.Unavailable, HoldReason.Blocked -> AppIcons.prohibit()
        HoldReason.Other -> AppIcons.info()
    }

/**
 * Flashes the section header when the not-synced total grows.
 */
@Composable
private fun rememberNotSyncedArrivalFlash(
    total: Int,
    reduceMotion: Boolean,
): Animatable<Float, AnimationVector1D> {
    // Remembered across recompositions. The header reads .value inside drawBehind, so only the
    // draw phase reacts to the animation.
    val flash = remember { Animatable(0f) }
    // A plain array holder seeded with the first total, so the first composition never counts as
    // an arrival, and updating it does not recompose.
    val previousTotal = remember { intArrayOf(total) }

    // Restarts whenever total changes; a change that arrives mid-flash cancels the running
    // animation before this block runs again.
    LaunchedEffect(total) {
        // The flash fires only when the total grows, e.g. 3 to 5 flashes while 5 to 4 does not.
        // The previous value is updated either way, including under reduced motion.
        val incoming = total > previousTotal[0]
        previousTotal[0] = total
        if (incoming && !reduceMotion) {
            // Jumps to full highlight, then fades back to 0 over 450 ms.
            flash.snapTo(1f)
            flash.animateTo(
                0f,
                animationSpec = tween(
                    durationMillis = 450,
                    easing = TangleMotion.Easing.standard,
                ),
            )
        }
    }
    return flash
}
