/*
 * Draws the compact Share sheet and its confirmation sheet on the shared sheet scaffold, turning
 * each tap into a SharedListAction for the caller's onAction callback rather than changing any
 * state itself. The Share sheet reads a ShareSheetUiModel: SharedSheetHeader builds the header,
 * the scrolling body shows only sections whose fields are non-null or non-empty, and
 * ShareSheetFooter holds the link and destructive buttons. The busy flag reaches several controls
 * at once, showing loading on primary buttons and disabling those that start or cancel another
 * step. SheetButton, SectionLabel and the card rows give both sheets one button size and surface
 * style.
 */
package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold

/**
 * Compact **Share** sheet.
 *
 * Built on the shared `CompactSheetScaffold` with the `Content` height. The body
 * renders only the sections of the [ShareSheetUiModel] that are filled.
 */
@Composable
internal fun CompactShareSheet(
    state: ShareSheetUiModel,
    onAction: (SharedListAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Closing the sheet from the scaffold sends DismissAction, so the caller decides whether the
    // sheet actually goes away; the header badge appears for every mode except NotShared.
    CompactSheetScaffold(
        onClose = { onAction(SharedListAction.DismissAction) },
        modifier = Modifier.testTag("ui-shell:compact-share-sheet"),
        height = CompactSheetHeight.Content,
        header = {
            SharedSheetHeader(
                eyebrow = state.eyebrow,
                name = state.name,
                shared = state.mode != ShareSheetMode.NotShared,
            )
        },
        footer = { ShareSheetFooter(state = state, onAction = onAction) },
    ) {
        // Weight with fill = false lets the body shrink to its content but never grow past the
        // space left in the scaffold's column; once the sections are taller than that,
        // verticalScroll takes over. The spacedBy gap is added only between sections that are
        // actually emitted, so skipped null sections leave no empty gaps.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.space16, vertical = spacing.space8),
            verticalArrangement = Arrangement.spacedBy(spacing.space16),
        ) {
            // Explainer.
            if (state.explainer.isNotEmpty()) {
                // The explainer is skipped for an empty list; a single line is drawn in the body
                // style only, with no caption lines under it.
                ShareExplainer(lines = state.explainer)
            }

            // Co-authoring switch.
            state.collaboratorSwitch?.let { sw ->
                CollaboratorSwitch(state = sw, onCheckedChange = { onAction(SharedListAction.SetInviteAsCollaboratorAction(it)) })
            }

            // Collaborators.
            state.collaborators?.let { group ->
                MembersSection(
                    label = group.label,
                    members = group.members,
                    footnote = null,
                )
            }

            // Followers.
            state.followers?.let { group ->
                MembersSection(
                    label = group.label,
                    members = group.members,
                    footnote = null,
                )
            }

            // Optional muted footnote under the member sections.
            state.peopleFootnote?.let { note ->
                Footnote(text = note)
            }

            // Turn off editing.
            state.turnOffEditingLabel?.let { label ->
                TangleButton(
                    text = label,
                    onClick = { onAction(SharedListAction.RequestTurnOffEditingAction) },
                    size = TangleButtonSize.Medium,
                    appearance = TangleButtonAppearance.Ghost,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                    enabled = !state.busy,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .testTag("ui-shell:compact-share-sheet:turn-off-editing"),
                )
            }

            // Optional note.
            state.note?.let { note ->
                TangleText(
                    text = note,
                    style = TangleDesignSystem.typography.body,
                    color = DesignColors.DarkTheme.DarkPrimary.tone6,
                )
            }

            // Inline notice banner.
            state.notice?.let { notice ->
                SharedNotice(
                    notice = notice,
                    onAction = { onAction(SharedListAction.NoticeAction(it)) },
                )
            }
        }
    }
}

/**
 * Compact confirmation sheet: title, supporting body, a destructive confirm
 * button and Cancel, which is disabled while busy.
 */
@Composable
internal fun CompactSharedConfirmSheet(
    state: SharedConfirmUiModel,
    onAction: (SharedListAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Closing the scaffold sends CancelConfirmAction, the same action as the Cancel button, so
    // both ways out of the sheet are handled alike. This sheet has no header or footer slot, and
    // everything sits in one non-scrolling column.
    CompactSheetScaffold(
        onClose = { onAction(SharedListAction.CancelConfirmAction) },
        modifier = Modifier.testTag("ui-shell:compact-shared-confirm-sheet"),
        height = CompactSheetHeight.Content,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.space16, vertical = spacing.space8),
            verticalArrangement = Arrangement.spacedBy(spacing.space12),
        ) {
            // Marked as a heading for accessibility so screen readers can jump to the question the
            // sheet asks.
            TangleText(
                text = state.title,
                style = TangleDesignSystem.typography.title,
                color = DesignColors.DarkTheme.DarkPrimary.tone1,
                modifier = Modifier.semantics { heading() },
            )
            TangleText(
                text = state.body,
                style = TangleDesignSystem.typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
            )

            // Destructive confirmation, then Cancel.
            SheetButton(
                label = state.confirmLabel,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Destructive,
                busy = state.busy,
                onClick = { onAction(SharedListAction.ConfirmAction) },
                testTag = "ui-shell:compact-shared-confirm-sheet:confirm",
                modifier = Modifier.padding(top = spacing.space8),
            )
            // Cancel gets no loading state of its own; it is only disabled while busy, while the
            // confirm button above stays enabled and shows busy as its loading state.
            SheetButton(
                label = "Cancel",
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                enabled = !state.busy,
                onClick = { onAction(SharedListAction.CancelConfirmAction) },
                testTag = "ui-shell:compact-shared-confirm-sheet:cancel",
            )
        }
    }
}

// ── Header ───────────────────────────────────────────────────────────────────

@Composable
fun SharedSheetHeader(
    eyebrow: String,
    name: String?,
    shared: Boolean,
) {
    val spacing = TangleDesignSystem.spacing
    // Bottom alignment lines the badge up with the last text line, which is the name when present
    // and the eyebrow when the name is null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = spacing.space16, end = spacing.space16, top = spacing.space24, bottom = spacing.space8),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The weighted column takes all width the badge does not use, which pushes the badge to
        // the trailing edge and lets long names wrap before reaching it.
        Column(modifier = Modifier.weight(1f)) {
            // The eyebrow is upper-cased here, so callers pass it in normal case; for example
            // "Playlist" is drawn as "PLAYLIST".
            TangleText(
                text = eyebrow.uppercase(),
                style = TangleDesignSystem.typography.labelCaps,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
            // A null name leaves only the eyebrow; when present, the name is capped at two lines
            // with an ellipsis and marked as a heading.
            name?.let {
                TangleText(
                    text = it,
                    style = TangleDesignSystem.typography.headline,
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics { heading() },
                )
            }
        }
        // The badge is padded slightly up from the bottom so it sits level with the name text
        // rather than touching the row's bottom padding.
        if (shared) {
            SharedListBadge(modifier = Modifier.padding(start = spacing.space8, bottom = spacing.space4))
        }
    }
}

// ── Footer ───────────────────────────────────────────────────────────────────

@Composable
private fun ShareSheetFooter(
    state: ShareSheetUiModel,
    onAction: (SharedListAction) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Buttons are stacked in fixed order: Share link, Copy link, then the optional destructive
    // button, each stretched to full width by SheetButton.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space16, vertical = spacing.space12),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Share via link (primary).
        SheetButton(
            label = "Share link",
            icon = AppIcons.export,
            appearance = TangleButtonAppearance.Filled,
            tone = TangleButtonTone.Brand,
            enabled = state.canShare,
            busy = state.busy,
            onClick = { onAction(SharedListAction.ShareInviteLinkAction) },
            testTag = "ui-shell:compact-share-sheet:share-link",
        )
        // Copy link (secondary).
        SheetButton(
            label = "Copy link",
            icon = AppIcons.link,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
            enabled = state.canShare,
            onClick = { onAction(SharedListAction.CopyLinkAction) },
            testTag = "ui-shell:compact-share-sheet:copy-link",
        )
        // Destructive action.
        state.destructiveLabel?.let { label ->
            SheetButton(
                label = label,
                appearance = TangleButtonAppearance.Ghost,
                tone = TangleButtonTone.Destructive,
                enabled = !state.busy,
                onClick = { onAction(SharedListAction.RequestDestructiveAction) },
                testTag = "ui-shell:compact-share-sheet:destructive",
            )
        }
    }
}

/**
 * Wraps TangleButton with the sheet defaults: Medium size, full width, at least 44 dp tall, no
 * trailing icon and a required test tag. Enabled and busy are independent: busy is forwarded as
 * the loading state, while enabled alone sets whether taps are accepted.
 */
@Composable
fun SheetButton(
    label: String,
    onClick: () -> Unit,
    appearance: TangleButtonAppearance,
    tone: TangleButtonTone,
    testTag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    icon: androidx.compose.ui.graphics.vector.ImageVector? = null,
) {
    TangleButton(
        text = label,
        onClick = onClick,
        size = TangleButtonSize.Medium,
        appearance = appearance,
        tone = tone,
        leadingIcon = icon,
        trailingIcon = null,
        enabled = enabled,
        loading = busy,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag(testTag),
    )
}

// ── Shared pieces ────────────────────────────────────────────────────────────

@Composable
private fun ShareExplainer(lines: List<String>) {
    val spacing = TangleDesignSystem.spacing
    // Draws one card: a clipped rounded background on the contrast surface with an icon at the top
    // left and the text lines beside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TangleDesignSystem.radii.card))
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone3)
            .padding(spacing.space12),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative, so it has no content description and the text lines carry the
        // meaning for accessibility.
        TangleIcon(
            imageVector = AppIcons.users,
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = DesignColors.LightTheme.LightSecondary.tone1,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space6),
        ) {
            // Only the first line is the lead sentence, in body style and the brightest tone;
            // every later line uses the muted caption style. For example, lines ["Anyone with the
            // link can join", "Links can be turned off later"] give one body line followed by one
            // caption line.
            lines.forEachIndexed { index, line ->
                TangleText(
                    text = line,
                    style = if (index == 0) TangleDesignSystem.typography.body else TangleDesignSystem.typography.caption,
                    color = if (index == 0) DesignColors.DarkTheme.DarkPrimary.tone1
                    else DesignColors.DarkTheme.DarkPrimary.tone6,
                )
            }
        }
    }
}

@Composable
private fun CollaboratorSwitch(
    state: ShareSheetSwitchUiModel,
    onCheckedChange: (Boolean) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // A switch-type input option that reports each new checked value; the caller maps it to
    // SetInviteAsCollaboratorAction, so the displayed state changes only when the model's checked
    // value comes back updated.
    TangleInputOption(
        type = TangleInputOptionType.Switch,
        label = state.title,
        checked = state.checked,
        onChange = onCheckedChange,
        enabled = state.enabled,
        description = state.description,
        testTag = "ui-shell:compact-share-sheet:invite-as-collaborator",
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TangleDesignSystem.radii.card))
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone3)
            .heightIn(min = 48.dp)
            .padding(spacing.space12),
    )
}

/**
 * Draws an upper-case section label, then one card listing the members, then an optional footnote.
 * The label is drawn even when the list is empty, but the card is left out then, so an empty group
 * shows just its heading.
 */
@Composable
private fun MembersSection(
    label: String,
    members: List<ShareSheetMemberUiModel>,
    footnote: String?,
) {
    val spacing = TangleDesignSystem.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
        SectionLabel(label)
        if (members.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.card))
                    .background(DesignColors.ContrastTheme.ContrastPrimary.tone3),
            ) {
                // One row per member, at least 48 dp tall: avatar from the member's initials, then
                // the name, then the role label at the trailing edge.
                members.forEach { member ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(horizontal = spacing.space12),
                        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SharedMemberAvatar(member.initials)
                        // The weighted name takes the width left after the avatar and role label
                        // and is cut to one line with an ellipsis, so a long name never pushes the
                        // role label off the row.
                        TangleText(
                            text = member.name,
                            style = TangleDesignSystem.typography.label,
                            color = DesignColors.DarkTheme.DarkPrimary.tone1,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The role label keeps its natural width because it has no weight, so it
                        // is measured before the name gets the leftover space.
                        TangleText(
                            text = member.roleLabel,
                            style = TangleDesignSystem.typography.caption,
                            color = DesignColors.DarkTheme.DarkPrimary.tone6,
                        )
                    }
                }
            }
        }
        footnote?.let { Footnote(it) }
    }
}

/**
 * Section heading style shared by the sheets: the text is upper-cased before drawing, in the caps
 * label style and muted tone.
 */
@Composable
fun SectionLabel(text: String) {
    TangleText(
        text = text.uppercase(),
        style = TangleDesignSystem.typography.labelCaps,
        color = DesignColors.DarkTheme.DarkPrimary.tone6,
    )
}

/**
 * Muted body text used for notes under the member sections; same style and tone as the inline note
 * in the Share sheet body.
 */
@Composable
private fun Footnote(text: String) {
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.body,
        color = DesignColors.DarkTheme.DarkPrimary.tone6,
    )
}
