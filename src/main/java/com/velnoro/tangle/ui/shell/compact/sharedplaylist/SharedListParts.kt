package com.velnoro.tangle.ui.shell.compact.sharedplaylist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The collaborative list's leaves: the "Shared" badge, member avatars, the compact strip, the
 * tone-coded notice and the action rows, composed from design-system components and tokens.
 */

// --- Leaves --------------------------------------------------------------------------------------

/**
 * The "Shared" badge: a small rounded capsule with the users icon and a one-line caption.
 * `contrastSecondary.tone3` is the background, `lightSecondary.tone1` the icon tint and
 * `darkSecondary.tone2` the label colour.
 */
@Composable
internal fun SharedListBadge(modifier: Modifier = Modifier) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
            .background(DesignColors.ContrastTheme.ContrastSecondary.instance.tone3)
            .padding(horizontal = spacing.space6, vertical = 2.dp)
            .testTag("ui-shell:compact-shared-badge"),
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative, with a null description, because the "Shared" caption next to it already
        // names the badge.
        TangleIcon(
            icon = AppIcons.instance.users,
            contentDescription = null,
            size = TangleIconSize.Icon16,
            tint = DesignColors.LightTheme.LightSecondary.instance.tone1,
        )
        // Kept to one line so the capsule stays a single row of fixed height.
        TangleText(
            text = "Shared",
            style = TangleDesignSystem.typography.caption,
            color = DesignColors.DarkTheme.DarkSecondary.instance.tone2,
            maxLines = 1,
        )
    }
}

/**
 * A round member avatar showing the given initials on a palette disc picked by [avatarColor]
 * (same initials → same colour). [avatarSize] defaults to 28.dp; the text is a single line in
 * the `initials` typography step with `DarkPrimary.tone3` ink.
 */
@Composable
internal fun SharedMemberAvatar(initials: String, modifier: Modifier = Modifier, avatarSize: Dp = 28.dp) {
    // The size is applied before the clip, so the circle's diameter is exactly `avatarSize`; an
    // outer modifier such as the strip's offset and border comes first in the chain and acts on
    // the sized disc.
    Box(
        modifier = modifier
            .size(avatarSize)
            .clip(CircleShape)
            .background(avatarColor(initials)),
        contentAlignment = Alignment.Center,
    ) {
        // Limited to one line so that longer initials cannot wrap inside the fixed-size disc.
        TangleText(
            text = initials,
            style = TangleDesignSystem.typography.captionStrong,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone3,
            maxLines = 1,
        )
    }
}
// --- The compact strip ---------------------------------------------------------------------------

/**
 * The compact shared-list strip: an overlapping avatar stack, then one line of text of up to two
 * lines; the whole row is a single button-role tap target carrying the
 * `ui-shell:compact-shared-strip` testTag.
 */
@Composable
internal fun SharedListStrip(strip: SharedListStripUiModel, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    // The border and background are drawn before the click modifier, so the ripple is clipped to
    // the same rounded shape. The semantics merge gathers the avatars and the text into one button
    // node, so a screen reader reads the strip as a single target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(DesignColors.ContrastTheme.ContrastSecondary.instance.tone1)
            .border(TangleDesignSystem.strokes.regular, DesignColors.AccentTheme.AccentSecondary.instance.tone4, shape)
            .tangleClickable(
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(horizontal = spacing.space12, vertical = spacing.space8)
            .testTag("ui-shell:compact-shared-strip"),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar stack: each following disc is shifted 14dp further right and ringed with a
        // hairline border so the discs read as a stack.
        Box(contentAlignment = Alignment.TopStart) {
            // Each avatar is drawn later than the one before it, so the next disc overlaps the
            // previous one from the right. Each avatar keeps its 24dp size, so with n avatars the
            // stack spans 24 + 14 × (n − 1) dp; three avatars span 52dp.
            strip.avatarInitials.forEachIndexed { index, initial ->
                SharedMemberAvatar(
                    initials = initial,
                    avatarSize = 24.dp,
                    modifier = Modifier
                        .offset(x = 14.dp * index)
                        .border(
                            TangleDesignSystem.strokes.regular,
                            DesignColors.ContrastTheme.ContrastSecondary.instance.tone1,
                            CircleShape,
                        ),
                )
            }
            // The Box is sized by its children's unoffset bounds, so reserve the full overlapped
            // span of the stack. `coerceAtLeast` keeps the width non-negative with no avatars.
            Box(
                Modifier.size(
                    width = 24.dp +
                        14.dp * (strip.avatarInitials.size - 1).coerceAtLeast(0),
                    height = 24.dp,
                ),
            )
        }
        // The weight lets the text take all the width left after the avatar stack, and it wraps or
        // ellipsizes instead of pushing the stack off the row.
        TangleText(
            text = strip.line,
            modifier = Modifier.weight(1f),
            style = TangleDesignSystem.typography.body,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// --- Tone-coded notice ---------------------------------------------------------------------------

/**
 * A tone-coded notice block: a surface + hairline border carrying a title, an optional body and an
 * optional inline action. Each tone maps to a surface/border/title-ink token triple; the Perk tone
 * is drawn by [PerkNotice] instead.
 *
 * The block carries the `ui-shell:compact-shared-notice` testTag and the action button its own
 * `:action` tag; the action is reported through [onAction].
 */
@Composable
internal fun SharedNotice(
    notice: SharedNoticeUiModel,
    onAction: (SharedNoticeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tone → (surface, border, title ink) from the design tokens.
    val (surface, border, titleInk) = when (notice.tone) {
        SharedNoticeTone.Info ->
            Triple(
                DesignColors.ContrastTheme.ContrastSecondary.instance.tone1,
                DesignColors.AccentTheme.AccentSecondary.instance.tone3,
                DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            )
        SharedNoticeTone.Warning ->
            Triple(
                DesignColors.ContrastTheme.ContrastBackground.instance.tone1,
                DesignColors.AccentTheme.AccentTertiary.instance.tone2,
                DesignColors.DarkTheme.DarkTertiary.instance.tone2,
            )
        SharedNoticeTone.Error ->
            Triple(
                DesignColors.ContrastTheme.ContrastSurface.instance.tone1,
                DesignColors.AccentTheme.AccentSurface.instance.tone3,
                DesignColors.DarkTheme.DarkTertiary.instance.tone3,
            )
        SharedNoticeTone.Success ->
            Triple(
                DesignColors.ContrastTheme.ContrastTertiary.instance.tone1,
                DesignColors.LightTheme.LightTertiary.instance.tone3,
                DesignColors.DarkTheme.DarkTertiary.instance.tone1,
            )
        SharedNoticeTone.Perk ->
            Triple(
                DesignColors.ContrastTheme.ContrastSecondary.instance.tone1,
                DesignColors.AccentTheme.AccentSecondary.instance.tone3,
                DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            )
    }
    // The Perk branch of the `when` above still has to produce a triple so the destructuring stays
    // exhaustive; only its surface and border reach PerkNotice, and its title ink is unused
    // because the Perk headline sets its own colour.
    if (notice.tone == SharedNoticeTone.Perk) {
        PerkNotice(notice, onAction, surface, border, modifier)
        return
    }
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    // Unlike the Perk layout, this block keeps its children start-aligned, uses tighter spacing
    // and shows no icon chip.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(surface)
            .border(TangleDesignSystem.strokes.regular, border, shape)
            .padding(spacing.space12)
            .testTag("ui-shell:compact-shared-notice"),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        TangleText(
            text = notice.title,
            style = typography.title,
            color = titleInk,
        )
        notice.body?.let { body ->
            TangleText(
                text = body,
                style = typography.body,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
            )
        }
        val actionModel = notice.action
        val actionLabel = notice.actionLabel
        // Both fields must be non-null for the button to show. They are copied to locals first so
        // the smart cast holds inside the `onClick` lambda, which reports the captured action
        // rather than re-reading the model.
        if (actionModel != null && actionLabel != null) {
            TangleButton(
                label = actionLabel,
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                onClick = { onAction(actionModel) },
                modifier = Modifier
                    .padding(top = spacing.space4)
                    .testTag("ui-shell:compact-shared-notice:action"),
            )
        }
    }
}

/**
 * The Perk notice: a centred column with a 44dp `contrastPrimary.tone1` chip holding a star icon,
 * a centred headline, an optional centred body and an optional Filled brand action button, on the
 * given [surface]/[border] chrome.
 */
@Composable
private fun PerkNotice(
    notice: SharedNoticeUiModel,
    onAction: (SharedNoticeAction) -> Unit,
    surface: Color,
    border: Color,
    modifier: Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(surface)
            .border(TangleDesignSystem.strokes.regular, border, shape)
            .padding(horizontal = spacing.space16, vertical = spacing.space20)
            .testTag("ui-shell:compact-shared-notice"),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 44dp icon chip above the headline.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(shape)
                .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone1),
            contentAlignment = Alignment.Center,
        ) {
            // Marked decorative with a null description, because the headline beside it carries
            // the meaning.
            TangleIcon(
                icon = AppIcons.instance.starFill,
                contentDescription = null,
                size = TangleIconSize.Icon24,
                tint = DesignColors.LightTheme.LightSecondary.instance.tone1,
            )
        }
        // The alignment is set through the text style copy, because the column's horizontal
        // alignment only centres the text's box; wrapped lines would otherwise stay start-aligned.
        TangleText(
            text = notice.title,
            style = typography.headline.copy(textAlign = TextAlign.Center),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
        )
        notice.body?.let { body ->
            TangleText(
                text = body,
                style = typography.body.copy(textAlign = TextAlign.Center),
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
            )
        }
        val actionModel = notice.action
        val actionLabel = notice.actionLabel
        // The button appears only when both the action and its label are present; either one alone
        // draws nothing, so a label without an action can never render a button that does nothing.
        if (actionModel != null && actionLabel != null) {
            TangleButton(
                label = actionLabel,
                size = TangleButtonSize.Medium,
                appearance = TangleButtonAppearance.Filled,
                tone = TangleButtonTone.Brand,
                onClick = { onAction(actionModel) },
                modifier = Modifier
                    .padding(top = spacing.space4)
                    .heightIn(min = 44.dp)
                    .testTag("ui-shell:compact-shared-notice:action"),
            )
        }
    }
}

// --- The action rows -----------------------------------------------------------------------------

/**
 * A shared-list action row: the kind's icon, the label and an optional muted subtitle. Disabled
 * rows are not clickable, are marked disabled for accessibility and use muted label/icon colours;
 * the leave row uses the error-toned label and a surface-toned icon.
 */
@Composable
internal fun SharedListActionRow(row: SharedListActionRowUiModel, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // The order of branches matters: a row with `canRename` false takes the muted colour even when
    // it is also the leave action, so the disabled look wins over the error tone.
    val labelColor = when {
        !row.canRename -> DesignColors.DarkTheme.DarkPrimary.instance.tone8
        row.isLeaveAction -> DesignColors.DarkTheme.DarkTertiary.instance.tone3
        else -> DesignColors.DarkTheme.DarkPrimary.instance.tone1
    }
    // Mirrors the label rule above: disabled wins over leave, and leave wins over the default
    // tint.
    val glyphTint = when {
        !row.canRename -> DesignColors.LightTheme.LightPrimary.instance.tone8
        row.isLeaveAction -> DesignColors.LightTheme.LightSurface.instance.tone1
        else -> DesignColors.LightTheme.LightPrimary.instance.tone4
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(if (row.canRename) Modifier.tangleClickable(onClick = onClick) else Modifier)
            .semantics(mergeDescendants = true) {
                // The Button role is set on every row, including disabled ones, so assistive tech
                // still announces them as buttons; the disabled flag tells it they cannot be
                // activated.
                role = Role.Button
                // `canRename` is the only switch for interactivity here: when it is false the
                // click modifier is dropped and the node is marked disabled, whatever the row kind
                // is.
                if (!row.canRename) this.disabled()
            }
            .padding(vertical = spacing.space6)
            .testTag(SharedListRowKeys.rowKeyFor(row.kind)),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Marked decorative with a null description; the merged row semantics take their text from
        // the label and the subtitle.
        TangleIcon(
            icon = rowIcon(row.kind),
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = glyphTint,
        )
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // The label has no line limit, so a long label wraps and the row grows past its 48dp
            // minimum height.
            TangleText(
                text = row.label,
                style = typography.label,
                color = labelColor,
            )
            row.subtitle?.let { subtitle ->
                TangleText(
                    text = subtitle,
                    style = typography.subtitle,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                )
            }
        }
    }
}

/** The leading glyph per action-row kind. */
internal fun rowIcon(kind: SharedListRowKind): ImageVector = when (kind) {
    // Share and Sharing use the same users glyph; the `when` covers every kind, so adding a new
    // kind makes this function fail to compile until it is given an icon.
    SharedListRowKind.Share, SharedListRowKind.Sharing -> AppIcons.instance.users
    SharedListRowKind.CopyInviteLink -> AppIcons.instance.link
    SharedListRowKind.RenameLocked -> AppIcons.instance.lockSimple()
    SharedListRowKind.Leave -> AppIcons.instance.signOut()
}

/**
 * A deterministic member-avatar colour: the string hash is folded to a non-negative int and
 * bucketed onto palette indices 1..8; if the palette has no colour at that index,
 * `contrastPrimary.tone9` is used.
 */
private fun avatarColor(name: String): Color {
    // `and 0x7fffffff` clears the sign bit so a negative `hashCode()` cannot yield a negative
    // remainder; the result is always 0..7. For example a hash of -5 becomes 2147483643, and
    // 2147483643 % 8 = 3. String.hashCode is stable for equal strings, so the same initials always
    // land on the same colour.
    val stableHash = (name.hashCode() and 0x7fffffff) % 8
    // Shifts the bucket to palette indices 1..8, so index 0 is never asked for; with 0..7 from the
    // previous step the highest index requested is 8.
    val index = stableHash + 1
    return DesignColors.PaletteColors.instance.colorAt(index)
        ?: DesignColors.ContrastTheme.ContrastPrimary.instance.tone9
}
