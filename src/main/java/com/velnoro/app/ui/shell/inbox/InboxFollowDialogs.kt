/*
 * Renders the inbox following surface in two shells, a dialog and a compact sheet, and each one
 * switches between the list of followed sources and a follow form depending on whether a
 * FollowDialogState is passed in. Both shells share FollowBody, which shows an address field and
 * then branches on the phase: a spinner while detecting, or a found card with feed choices and a
 * fediverse identity note. Each list row keeps its own menu-open flag and hands menu choices to
 * FollowingActions callbacks, closing the menu first. UnfollowDialog asks for confirmation, with
 * wording that depends on whether the row carries a refusal. All follow state lives in the caller;
 * these functions only read the models and call back.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.velnoro.p3.api.inbox.InboxFeedOption
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.components.RadioCardWithText
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleBadgeSize
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooterLayout
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSurface
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork

/**
 * Following dialog for the inbox shell. With a [FollowDialogState] it shows the follow form
 * instead of the list of followed sources.
 */
@Composable
fun FollowingDialog(
    rows: List<FollowingRowModel>,
    actions: FollowingActions,
    followDialogState: FollowDialogState? = null,
    followActions: FollowActions = FollowActions(),
    handleState: HandleSettingsState = HandleSettingsState(),
) {
    // A non-null state takes the form path and returns early, so the list dialog below is not
    // composed in the same pass.
    if (followDialogState != null) {
        // A safe cast yields null for any other phase, so at most one of found and problem is
        // non-null at a time.
        val found = followDialogState.phase as? FollowState.Found
        val problem = followDialogState.phase as? FollowState.Problem
        TangleDialog(
            header = TangleDialogHeader(
                title = "Follow",
                subtitle = if (found == null) {
                    "An artist, a label, someone whose picks you like, or any music feed. Their new music shows up in your Chorus feed."
                } else {
                    // Once something is found the subtitle is dropped and the found card carries
                    // the context instead.
                    null
                },
                showDismissControl = true,
            ),
            onDismiss = actions.onDismiss,
            modifier = Modifier.testTag("inbox:follow-dialog"),
            width = TangleDialogWidth.Standard,
            bodyMode = TangleDialogBodyMode.Inset,
            layout = if (rows.isNotEmpty()) {
                // With existing rows the form was opened on top of the list, so the footer offers
                // Back. With no rows it offers Cancel instead; both call followActions.onDismiss.
                TangleDialogFooterLayout.Wizard
            } else {
                TangleDialogFooterLayout.Standard
            },
            footer = TangleDialogFooter(
                primaryLabel = if (problem?.offersMusicServer == true) {
                    "Connect a music server"
                } else {
                    // Passes the found name, or null while nothing has been found, to build the
                    // primary label.
                    InboxStrings.followActionLabel(found?.found?.name)
                },
                onPrimary = if (problem?.offersMusicServer == true) {
                    // The primary button is enabled when a result is found and not yet being
                    // followed, or when a problem offers a music server. Because && binds tighter
                    // than ||, a found phase with following true and no problem gives false, and
                    // the button shows loading instead.
                    followActions.onConnectMusicServer
                } else {
                    // Outside the music-server case the primary action is always onConfirm, even
                    // while it is disabled.
                    followActions.onConfirm
                },
                primaryEnabled = found != null && !found.following || problem?.offersMusicServer == true,
                primaryLoading = found?.following ?: false,
                dismissLabel = if (rows.isEmpty()) "Cancel" else null,
                onDismiss = if (rows.isEmpty()) followActions.onDismiss else null,
                backLabel = if (rows.isNotEmpty()) "Back" else null,
                onBack = if (rows.isNotEmpty()) followActions.onDismiss else null,
                primaryModifier = Modifier.testTag("inbox:follow-confirm"),
            ),
        ) {
            // The same body is used by FollowingSheet, so changes to the form apply to both
            // shells.
            FollowBody(
                dialogState = followDialogState,
                handleState = handleState,
                followActions = followActions,
            )
        }
        // Without this return the list dialog would also be emitted.
        return
    }
    // List mode: the primary "Follow…" button calls actions.onFollow, which is expected to make
    // the caller supply a FollowDialogState.
    TangleDialog(
        header = TangleDialogHeader(
            title = "Following",
            subtitle = "Everything you follow. Unfollowing never takes back what you kept.",
            showDismissControl = true,
        ),
        onDismiss = actions.onDismiss,
        modifier = Modifier.testTag("inbox:following-dialog"),
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Follow\u2026",
            onPrimary = actions.onFollow,
            primaryLeadingIcon = AppIcons.plus,
            primaryModifier = Modifier.testTag("inbox:following:add"),
        ),
    ) {
        // Rows are rendered in the order given; an empty list shows only the header and footer.
        FollowingList(rows = rows, actions = actions)
    }
}

/** Sheet equivalent of [FollowingDialog]. */
@Composable
fun FollowingSheet(
    rows: List<FollowingRowModel>,
    actions: FollowingActions,
    followDialogState: FollowDialogState? = null,
    followActions: FollowActions = FollowActions(),
    handleState: HandleSettingsState = HandleSettingsState(),
) {
    // Unlike the dialog, the sheet composes one scaffold for both modes and branches inside each
    // slot.
    val spacing = TangleTheme.spacing
    // The safe call makes found and problem null when there is no state, which puts every slot in
    // list mode.
    val found = followDialogState?.phase as? FollowState.Found
    val problem = followDialogState?.phase as? FollowState.Problem
    // The test tags match the dialog's tags, so tests can find either mode through the same key in
    // either shell.
    CompactSheetScaffold(
        onClose = actions.onDismiss,
        modifier = Modifier.testTag(
            if (followDialogState != null) "inbox:follow-dialog" else "inbox:following-dialog",
        ),
        header = {
            Row(
                modifier = Modifier.padding(horizontal = spacing.space16),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back appears only in form mode when rows exist, matching the dialog's backLabel
                // rule.
                if (followDialogState != null && rows.isNotEmpty()) {
                    TangleButton(
                        label = "Back",
                        onClick = followActions.onDismiss,
                        appearance = TangleButtonAppearance.Link,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = null,
                        trailingIcon = null,
                    )
                }
                // The headline follows the same mode switch as the dialog titles.
                TangleText(
                    if (followDialogState != null) "Follow" else "Following",
                    modifier = Modifier.padding(horizontal = spacing.space8),
                    style = TangleTheme.typography.headline(),
                )
            }
        },
        footer = {
            val primaryLabel = when {
                // Branch order matters: list mode is checked first, so it always gets "Follow…"
                // whatever the other values are.
                followDialogState == null -> "Follow\u2026"
                problem?.offersMusicServer == true -> "Connect a music server"
                else -> InboxStrings.followActionLabel(found?.found?.name)
            }
            val primaryAction = when {
                // The action uses the same branch order as the label, so label and callback never
                // disagree. The enabled rule below adds list mode as always enabled, on top of the
                // dialog's two cases.
                followDialogState == null -> actions.onFollow
                problem?.offersMusicServer == true -> followActions.onConnectMusicServer
                else -> followActions.onConfirm
            }
            val primaryEnabled = followDialogState == null ||
                found != null && !found.following ||
                problem?.offersMusicServer == true
            TangleButton(
                label = primaryLabel,
                onClick = primaryAction,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(spacing.space16)
                    .testTag(if (followDialogState == null) "inbox:following:add" else "inbox:follow-confirm"),
                leadingIcon = if (followDialogState == null) AppIcons.plus else null,
                trailingIcon = null,
                enabled = primaryEnabled,
                loading = found?.following ?: false,
            )
        },
        sheetContent = {
            Column(
                modifier = Modifier.padding(horizontal = spacing.space16),
                verticalArrangement = Arrangement.Top,
            ) {
                // The sheet has no separate subtitle slot, so list mode draws the explanatory line
                // as body text above the list.
                if (followDialogState != null) {
                    FollowBody(
                        dialogState = followDialogState,
                        handleState = handleState,
                        followActions = followActions,
                    )
                } else {
                    // This repeats the dialog subtitle so both shells show the same wording.
                    TangleText(
                        "Everything you follow. Unfollowing never takes back what you kept.",
                        color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    )
                    // This is the same list composable the dialog uses.
                    FollowingList(rows = rows, actions = actions)
                }
            }
        },
    )
}

/** Shared follow form content used by both dialog and sheet wrappers. */
@Composable
private fun FollowBody(
    dialogState: FollowDialogState,
    handleState: HandleSettingsState,
    followActions: FollowActions,
) {
    // Spacing tokens are read once and reused for both gaps in this form.
    val spacing = TangleTheme.spacing

    // spacedBy(space12) puts an even gap between the field and each element the phase branch
    // emits.
    Column(
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        // Clearing goes through onFieldChanged, which sends "" to onAddressChange, so a clear and
        // a typed deletion reach the caller the same way. A problem message replaces the hint
        // text, and the hint mentions handles only when fediverse is true. isError is true only
        // for a problem with offersMusicServer false; a music-server problem shows its message
        // without error styling, and no problem compares null to false, which gives false. The IME
        // action starts detection.
        TangleInputText(
            value = dialogState.address,
            onValueChange = followActions.onAddressChange,
            onClear = { onFieldChanged(followActions) },
            placeholder = "stillwater.example",
            leadingText = TangleLeadingText.DefaultMedium,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("inbox:follow-field"),
            label = "Link or handle",
            supportingText = (dialogState.phase as? FollowState.Problem)?.message
                ?: if (dialogState.fediverse) {
                    "A website, a Bandcamp-style page, a feed, or a fediverse handle like @mira@open.example.org"
                } else {
                    "A website, a Bandcamp-style page or a feed"
                },
            isError = (dialogState.phase as? FollowState.Problem)?.offersMusicServer == false,
            onImeAction = followActions.onDetect,
        )

        // Problem and Idle add nothing below the field, because a problem's message is already
        // shown as supporting text.
        when (val phase = dialogState.phase) {
            FollowState.Detecting -> {
                // The polite live region lets accessibility services announce the detecting status
                // when it appears, without interrupting.
                Row(
                    modifier = Modifier
                        .testTag("inbox:follow-detecting")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner has no description because the text beside it already says what
                    // is happening.
                    tangleSpinner(size = TangleIconSize.Icon16, contentDescription = null)
                    TangleText(
                        "Looking for something to follow\u2026",
                        color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    )
                }
            }
            is FollowState.Found -> {
                // The card always comes first in the found branch, whatever the number of options.
                FoundCard(phase = phase)

                // The choice only appears with two or more options. With one option, that option
                // is the only possible selection.
                if (phase.options.size > 1) {
                    TangleText(
                        "This site offers more than one feed",
                        style = TangleTheme.typography.bodyStrong(),
                    )
                    // Selection is matched by url, so two options with the same url would both
                    // appear selected. A click forwards only the url, through onFeedSelected.
                    phase.options.forEach { option ->
                        RadioCardWithText(
                            label = InboxStrings.feedFormatLabel(option),
                            selected = option.url == phase.selectedUrl,
                            onClick = { onFeedSelected(followActions, option) },
                            description = InboxStrings.feedFormatHint(option),
                            testTag = FollowKeys.followOptionKey(option.url),
                        )
                    }
                }

                // The note about new arrivals is built from the found result, not from the
                // selected option.
                TangleText(
                    InboxStrings.newArrivalsNote(phase.found),
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )

                // If selectedUrl matches no option, this is null and the fediverse note is
                // skipped.
                val selectedOption = phase.options.find { it.url == phase.selectedUrl }
                // Only an option whose format is exactly "fediverse" brings up the identity note.
                if (selectedOption?.format == "fediverse") {
                    FediverseIdentityNote(
                        dialogState = dialogState,
                        handleState = handleState,
                        followActions = followActions,
                    )
                }
            }
            is FollowState.Problem -> {}
            // Idle shows only the field.
            FollowState.Idle -> {}
        }
    }
}

/** Fediverse identity note and inline handle chooser. */
@Composable
private fun FediverseIdentityNote(
    dialogState: FollowDialogState,
    handleState: HandleSettingsState,
    followActions: FollowActions,
) {
    val spacing = TangleTheme.spacing
    // seenAs is read once so the smart cast in the first branch holds.
    val seenAs = dialogState.seenAs
    // Branch order sets priority: an existing seenAs identity wins over both handle branches. With
    // no seenAs and no handles available, nothing is drawn.
    when {
        seenAs != null -> {
            TangleText(
                InboxStrings.followNoticeFor(seenAs),
                modifier = Modifier.testTag("inbox:follow-seen-as"),
                style = TangleTheme.typography.bodyStrong(),
            )
        }
        // choosingHandle only has an effect while handles are available; the picker is drawn
        // inline rather than in a new dialog.
        dialogState.handlesAvailable && dialogState.choosingHandle -> {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.space8),
                horizontalAlignment = Alignment.Start,
            ) {
                TangleText(
                    "Follow fediverse accounts as yourself. They see your handle follow them, and accounts that approve their followers can let you in.",
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
                // Draft edits and the final choice go to separate callbacks, so the caller decides
                // when a handle is committed.
                HandleChooser(
                    state = handleState,
                    onDraftChange = followActions.onHandleDraftChange,
                    onChoose = followActions.onConfirmHandle,
                )
            }
        }
        // This is the default when handles exist but none is being chosen: an explanation plus a
        // button that switches into the chooser branch above.
        dialogState.handlesAvailable -> {
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.space8),
                horizontalAlignment = Alignment.Start,
            ) {
                TangleText(
                    "Tangle reads what they post publicly, without following them. To follow as yourself, choose a fediverse handle.",
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
                // onChooseHandle is expected to set choosingHandle so the branch above takes over
                // on the next composition.
                TangleButton(
                    label = "Choose a handle",
                    onClick = followActions.onChooseHandle,
                    modifier = Modifier.testTag("inbox:follow-choose-handle"),
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                )
            }
        }
    }
}

/** The "we found something" card. */
@Composable
private fun FoundCard(phase: FollowState.Found) {
    // Spacing and shape are read from the theme so the card matches the dialog's insets.
    val spacing = TangleTheme.spacing
    val shape = RoundedCornerShape(TangleTheme.radii.large)
    // This uses the same url lookup as FollowBody, so the badge follows the option the user
    // selected.
    val selectedOption = phase.options.find { it.url == phase.selectedUrl }

    // The live region announces the card when detection succeeds. clip comes before border, so the
    // stroke is drawn on the rounded outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(TangleTheme.strokes.thin, DesignColors.AccentTheme.AccentPrimary.tone2, shape)
            .padding(spacing.space12)
            .testTag("inbox:follow-found")
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Artwork square
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(TangleTheme.radii.medium))
                .background(DesignColors.ContrastTheme.ContrastPrimary.tone3),
            contentAlignment = Alignment.Center,
        ) {
            // The artwork URL is copied to a local so the null check smart-casts.
            val artworkUrl = phase.found.artworkUrl
            if (artworkUrl != null) {
                // Remote artwork fills the 40dp rounded box that sits behind it.
                LibraryTrackArtwork(
                    item = ImageItem.RemoteUrlItem(artworkUrl),
                )
            } else {
                // Without artwork a music-note icon on the contrast background keeps the square
                // the same size.
                TangleIcon(
                    icon = AppIcons.musicNotes,
                    contentDescription = null,
                    size = TangleIconSize.Icon20,
                    tint = DesignColors.LightTheme.LightPrimary.tone4,
                )
            }
        }

        // weight(1f) takes the remaining width, which keeps the badge at the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            // The name is limited to one line and the summary to two, so long titles don't push
            // the badge out of the row.
            TangleText(
                phase.found.name,
                style = TangleTheme.typography.bodyStrong(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                InboxStrings.foundSummary(phase.found),
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The badge is shown only when the selected url resolves to an option.
        if (selectedOption != null) {
            TangleBadge(
                label = InboxStrings.inboxKindLabel(selectedOption.format),
                size = TangleBadgeSize.Small,
                dot = false,
            )
        }
    }
}

/** Flat list of followed sources. [FollowingSheet] uses this too. */
@Composable
fun FollowingList(
    rows: List<FollowingRowModel>,
    actions: FollowingActions,
    modifier: Modifier = Modifier,
) {
    // The modifier is applied to the outer column, so callers control placement while row spacing
    // stays fixed.
    val spacing = TangleTheme.spacing
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
        horizontalAlignment = Alignment.Start,
    ) {
        // There is no lazy list, so every row is composed at once; this suits short lists.
        rows.forEach { row ->
            FollowingRow(row = row, actions = actions)
        }
    }
}

/** Single follow row with name, subtitle, format badge, 3-dot menu. */
@Composable
private fun FollowingRow(
    row: FollowingRowModel,
    actions: FollowingActions,
) {
    val spacing = TangleTheme.spacing
    // Keying remember on row.id resets the menu to closed if this slot is reused for a different
    // row.
    var menuOpen by remember(row.id) { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = spacing.space8)
            .testTag(FollowKeys.followKey(row.id)),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the spare width so the badge and menu button keep their size.
        Column(modifier = Modifier.weight(1f)) {
            TangleText(
                row.name,
                style = TangleTheme.typography.bodyStrong(),
                color = if (row.paused) {
                    // A paused row dims its name.
                    DesignColors.DarkTheme.DarkPrimary.tone4
                } else {
                    DesignColors.DarkTheme.DarkPrimary.tone1
                },
            )
            TangleText(
                row.subtitle,
                color = if (row.hasProblem) {
                    // Rows with a problem tint the subtitle in a different color.
                    DesignColors.DarkTheme.DarkTertiary.tone2
                } else {
                    DesignColors.DarkTheme.DarkPrimary.tone4
                },
            )
        }

        // The badge shows the format label exactly as the row model supplies it.
        TangleBadge(
            label = row.formatLabel,
            size = TangleBadgeSize.Small,
            dot = false,
        )

        // The Box anchors the popup to the button, and TopEnd alignment places it at the button's
        // corner.
        Box {
            TangleIconButton(
                onClick = { menuOpen = true },
                modifier = Modifier.testTag(FollowKeys.followMenuKey(row.id)),
                icon = AppIcons.dotsThree,
                contentDescription = "Options for ${row.name}",
                appearance = TangleButtonAppearance.Ghost,
                tone = TangleButtonTone.Neutral,
            )

            if (menuOpen) {
                // Focusable with dismiss-on-outside-click, so tapping elsewhere calls
                // onDismissRequest and closes the menu.
                Popup(
                    alignment = Alignment.TopEnd,
                    onDismissRequest = { menuOpen = false },
                    properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
                ) {
                    TanglePopoverSurface {
                        // Rows without a refusal get Pause/Resume and Check now. A refused row
                        // gets "Ask again" only for Declined; other refusals get no extra item.
                        if (row.refusal == null) {
                            // The argument is the inverse of the current state, so a paused row
                            // sends false, which the label shows as "Resume".
                            TanglePopoverMenuItem(
                                label = if (row.paused) "Resume" else "Pause",
                                onClick = {
                                    menuOpen = false
                                    actions.onPause(row.id, !row.paused)
                                },
                            )
                            // Each item closes the menu before invoking its callback, so the popup
                            // is already gone if the callback opens another dialog.
                            TanglePopoverMenuItem(
                                label = "Check now",
                                onClick = {
                                    menuOpen = false
                                    actions.onCheckNow(row.id)
                                },
                            )
                        } else {
                            if (row.refusal == FollowRefusal.Declined) {
                                TanglePopoverMenuItem(
                                    label = "Ask again",
                                    onClick = {
                                        menuOpen = false
                                        actions.onAskAgain(row.id)
                                    },
                                )
                            }
                        }
                        // The page item appears only when a page URL exists; the callback receives
                        // the row id, not the URL.
                        if (row.pageUrl != null) {
                            TanglePopoverMenuItem(
                                label = "Open the publisher\u2019s page",
                                onClick = {
                                    menuOpen = false
                                    actions.onOpenPage(row.id)
                                },
                            )
                        }
                        // This item is always present. Refused rows call it "Remove" but use the
                        // same onUnfollow callback.
                        TanglePopoverMenuItem(
                            label = if (row.refusal == null) "Unfollow" else "Remove",
                            onClick = {
                                menuOpen = false
                                actions.onUnfollow(row.id)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** Confirm dialog shared by "Unfollow" and "Remove". */
@Composable
fun UnfollowDialog(
    row: FollowingRowModel,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A refusal of any kind switches the whole dialog to Remove wording; UnfollowDialog does not
    // check which refusal it is.
    val isRefused = row.refusal != null
    // No body content is passed, which is consistent with bodyMode None; the header and footer
    // carry everything.
    TangleDialog(
        header = TangleDialogHeader(
            title = if (isRefused) {
                InboxStrings.removePrompt(row.name)
            } else {
                InboxStrings.unfollowPrompt(row.name)
            },
            subtitle = if (isRefused) {
                "It leaves Following, with its arrivals you haven\u2019t kept. What you kept stays in your library."
            } else {
                // For active follows the warning depends on row.seenBy.
                InboxStrings.unfollowWarning(row.seenBy)
            },
        ),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("inbox:unfollow-dialog"),
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.None,
        footer = TangleDialogFooter(
            primaryLabel = if (isRefused) "Remove" else "Unfollow",
            onPrimary = onConfirm,
            primaryDestructive = true,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("inbox:unfollow-confirm"),
        ),
    )
}

// -- Helpers -----------------------------------------------------------------

/** Clears the address field. */
private fun onFieldChanged(actions: FollowActions) {
    // Sending an empty string sets the address back to empty through the normal change callback.
    actions.onAddressChange("")
}

/**
 * Adapts the option-based click into the url-based onSelectOption callback.
 */
private fun onFeedSelected(actions: FollowActions, option: InboxFeedOption) {
    // Only the url is passed, and the caller is expected to update selectedUrl, which drives which
    // radio card shows as selected.
    actions.onSelectOption(option.url)
}
