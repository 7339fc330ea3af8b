/*
 * Draws two compact bottom sheets for a shared playlist: one previews an invite before joining,
 * and one takes a pasted invite link. Both sheets are stateless about the data they show. They
 * read everything from their UI model and report each user intent to the caller as a
 * SharedListAction through onAction. The only local state is the paste sheet's pendingClose flag.
 * It sequences a submit so the keyboard is hidden, and the IME inset has reached zero or 500 ms
 * have passed, before SubmitPasteAction is sent. The private helpers draw the loaded preview, its
 * artwork grid and a loading skeleton.
 */
package com.velnoro.p3.ui.shell.compact.sharedplaylist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonConfig
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.JoinSheetUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.PasteSheetUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListAction
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedMemberAvatar
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedNotice
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SheetButton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shows the invite preview, with a Join button and a Not now button kept in the footer outside the
 * scrolling body. Closing the sheet and tapping Not now both send DismissAction, so the caller
 * cannot tell those two apart. Join sends JoinAction and depends on model.joinEnabled and
 * model.joining for its enabled and busy look.
 */
@Composable
internal fun CompactJoinSheet(
    model: JoinSheetUiModel,
    onAction: (SharedListAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing

    CompactSheetScaffold(
        onClose = { onAction(SharedListAction.DismissAction) },
        modifier = Modifier.testTag("ui-shell:compact-join-sheet"),
        height = CompactSheetHeight.Content,
        footer = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.space24, vertical = spacing.space20),
                verticalArrangement = Arrangement.spacedBy(spacing.lg),
                horizontalAlignment = Alignment.Start,
            ) {
                // Whether Join can be pressed comes only from model.joinEnabled; this sheet keeps
                // no flag of its own against repeated taps.
                SheetButton(
                    label = model.joinLabel,
                    onClick = { onAction(SharedListAction.JoinAction) },
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                    testTag = "ui-shell:compact-join-sheet:join",
                    enabled = model.joinEnabled,
                    busy = model.joining,
                )
                SheetButton(
                    label = "Not now",
                    onClick = { onAction(SharedListAction.DismissAction) },
                    appearance = TangleButtonAppearance.Ghost,
                    tone = TangleButtonTone.Neutral,
                    testTag = "ui-shell:compact-join-sheet:not-now",
                )
            }
        },
    ) {
        // weight(1f, fill = false) lets the body shrink and scroll when its content is taller than
        // the space the scaffold leaves. It does not stretch the body when the content is shorter.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .fillMaxWidth()
                .padding(horizontal = spacing.space24, vertical = spacing.lg),
            verticalArrangement = Arrangement.spacedBy(spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TangleText(
                text = "You're invited".uppercase(),
                style = TangleDesignSystem.typography.labelCaps,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
            )

            // While loading, the skeleton takes the preview's place; the header label above and
            // any notice below still show in both states.
            if (model.loading) {
                JoinSkeleton()
            } else {
                JoinPreview(model)
            }

            // Notice actions are wrapped in NoticeAction, so the caller receives them apart from
            // the sheet's own Join and Dismiss actions.
            model.notice?.let { notice ->
                SharedNotice(
                    notice = notice,
                    onAction = { onAction(SharedListAction.NoticeAction(it)) },
                    modifier = Modifier.padding(top = spacing.lg),
                )
            }
        }
    }
}

/**
 * The text field's value is owned by the model, and every edit, clear and clipboard paste goes
 * back to the caller as an action. Continue and the IME Go key both set pendingClose only when
 * model.hasText is true and no submit is already pending. Two quick presses therefore lead to a
 * single SubmitPasteAction, sent by the effect below.
 */
@Composable
internal fun CompactPasteSheet(
    model: PasteSheetUiModel,
    onAction: (SharedListAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // May be null; then hide is skipped and the submit waits on the IME inset or the timeout
    // alone.
    val keyboard = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // Latest IME bottom inset, read by the effect below without restarting it.
    val currentImeBottom by rememberUpdatedState(WindowInsets.ime.getBottom(density))

    // Set once a link is submitted; cleared after the keyboard has closed.
    val pendingClose = remember { mutableStateOf(false) }

    // Hides the keyboard and waits up to 500 ms for the IME to close before submitting the pasted link.
    LaunchedEffect(pendingClose.value) {
        // The effect also restarts when pendingClose goes back to false; this return makes that
        // run do nothing.
        if (!pendingClose.value) return@LaunchedEffect
        keyboard?.hide()
        // If the inset never reads zero, the timeout returns null and the submit still goes ahead.
        // For example, if the keyboard is gone after about 200 ms the submit follows then, and if
        // it stays reported as open the submit follows at 500 ms.
        withTimeoutOrNull(500) {
            // snapshotFlow emits the current inset first, so if the keyboard is already closed,
            // first returns at once.
            snapshotFlow { currentImeBottom }
                .first { it == 0 }
        }
        // The flag is cleared before the action so a later Continue can start a new submit.
        // onAction is an ordinary call that runs right after it in this same coroutine.
        pendingClose.value = false
        onAction(SharedListAction.SubmitPasteAction)
    }

    CompactSheetScaffold(
        onClose = { onAction(SharedListAction.DismissAction) },
        modifier = Modifier.testTag("ui-shell:compact-paste-sheet"),
        height = CompactSheetHeight.Content,
        header = {
            TangleText(
                text = "Join with a link",
                style = TangleDesignSystem.typography.title(),
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            )
        },
        footer = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.space24, vertical = spacing.space20),
                horizontalArrangement = Arrangement.spacedBy(spacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                SheetButton(
                    label = "Cancel",
                    onClick = { onAction(SharedListAction.DismissAction) },
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    testTag = "ui-shell:compact-paste-sheet:cancel",
                    modifier = Modifier.weight(1f),
                )
                // enabled = model.hasText greys the button out, and the onClick guard also skips a
                // press while a submit is already pending.
                SheetButton(
                    label = "Continue",
                    onClick = {
                        if (model.hasText && !pendingClose.value) {
                            pendingClose.value = true
                        }
                    },
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                    testTag = "ui-shell:compact-paste-sheet:continue",
                    modifier = Modifier.weight(1f),
                    enabled = model.hasText,
                )
            }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.space24, vertical = spacing.sm),
            verticalArrangement = Arrangement.spacedBy(spacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = "Paste the invite link someone shared with you.",
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
            )
            // Clear sends an empty string rather than a separate action. The error state and its
            // supporting text both come from model.error, so a non-null message turns the field
            // red and shows that message.
            TangleInputText(
                value = model.text,
                onValueChange = { onAction(SharedListAction.PasteTextChangeAction(it)) },
                onClear = { onAction(SharedListAction.PasteTextChangeAction("")) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("ui-shell:compact-paste-sheet:input"),
                placeholder = "links.example/join/…",
                leadingText = TangleLeadingText.LeadingTextLarge("https://"),
                label = "Invite link",
                isError = model.error != null,
                supportingText = model.error,
                action = TangleButtonConfig(
                    label = "Paste",
                    onClick = { onAction(SharedListAction.PasteFromClipboardAction) },
                ),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                ),
                onImeAction = {
                    if (model.hasText && !pendingClose.value) {
                        pendingClose.value = true
                    }
                },
            )
            TangleText(
                text = "Tip: opening an invite link on this phone brings you straight here.",
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
            )
        }
    }
}

/**
 * Each part of the preview is drawn only when its model field is non-null, so a model with every
 * field null draws nothing here. The parts are laid out in the caller's centered column.
 */
@Composable
private fun JoinPreview(model: JoinSheetUiModel) {
    val spacing = TangleDesignSystem.spacing

    // The artwork grid depends on model.name being present, even though it uses no value from the
    // model.
    model.name?.let {
        ArtworkMosaic()
    }
    model.name?.let { name ->
        TangleText(
            text = name,
            style = TangleDesignSystem.typography.title().copy(textAlign = TextAlign.Center),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.semantics { heading() },
        )
    }
    // The whole row, including the avatar, is left out when sharedByLine is null, even if
    // ownerInitials is set.
    model.sharedByLine?.let { sharedBy ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 20 dp avatar shows before the shared-by text only when initials are present;
            // otherwise the text stands alone.
            model.ownerInitials?.let { initials ->
                SharedMemberAvatar(initials = initials, avatarSize = 20.dp)
            }
            TangleText(
                text = sharedBy,
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
            )
        }
    }
    model.countsLine?.let { counts ->
        TangleText(
            text = counts,
            style = TangleDesignSystem.typography.body,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        )
    }
    // The note sits in a rounded, tinted box with extra top padding that sets it apart from the
    // count line above.
    model.permissionsNote?.let { note ->
        Box(
            modifier = Modifier
                .padding(top = spacing.lg)
                .fillMaxWidth()
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium()))
                .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone3)
                .padding(spacing.space20),
        ) {
            TangleText(
                text = note,
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
            )
        }
    }
}

/**
 * Draws a fixed 2 by 2 grid of 56 dp tiles, 112 dp square in all, clipped to one rounded shape so
 * only the outer corners are rounded. The palette indices are constants and do not come from the
 * model, so every invite shows the same grid. The semantics give the whole grid one content
 * description.
 */
@Composable
private fun ArtworkMosaic() {
    val tileSize = 56.dp
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium())
    Column(
        modifier = Modifier
            .padding(vertical = TangleDesignSystem.spacing.lg)
            .clip(shape)
            .semantics {
                contentDescription = "Playlist artwork"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        listOf(listOf(7, 3), listOf(2, 6)).forEach { rowValues ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // colorAt can return null for an index. The tile then falls back to
                // ContrastSecondary tone8, so a tile is always drawn and the grid keeps its size.
                rowValues.forEach { v ->
                    val color = DesignColors.PaletteColors.instance.colorAt(v)
                        ?: DesignColors.ContrastTheme.ContrastSecondary.tone8
                    // Each tile fades from its palette color to one shared contrast tone, so the
                    // four tiles differ only in their starting color.
                    Box(
                        modifier = Modifier
                            .size(tileSize)
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        color,
                                        DesignColors.ContrastTheme.ContrastPrimary.instance.tone5,
                                    ),
                                ),
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Stands in for the preview while model.loading is true, using three plain blocks in place of the
 * artwork, title and subtitle. The column carries a content description and a test tag that only
 * this loading state has.
 */
@Composable
private fun JoinSkeleton() {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.small)
    Column(
        modifier = Modifier
            .padding(vertical = spacing.lg)
            .semantics {
                contentDescription = "Loading the invite"
            }
            .testTag("ui-shell:compact-join-sheet:skeleton"),
        verticalArrangement = Arrangement.spacedBy(spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 112 dp matches the two 56 dp artwork tiles per side, so the sheet's height changes less
        // when the preview replaces the skeleton.
        Box(
            modifier = Modifier
                .size(112.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium()))
                .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5),
        )
        // Title-sized bar with the small corner radius; it is drawn in the same tone as the
        // artwork block.
        Box(
            modifier = Modifier
                .width(160.dp)
                .height(20.dp)
                .clip(shape)
                .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone5),
        )
        // Shorter, thinner bar in a lighter tone3 for the line below the title.
        Box(
            modifier = Modifier
                .width(120.dp)
                .height(14.dp)
                .clip(shape)
                .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone3),
        )
    }
}
