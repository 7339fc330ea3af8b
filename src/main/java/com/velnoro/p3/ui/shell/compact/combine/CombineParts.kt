/*
 * Composable pieces for a compact "combine" screen: a confidence chip, list rows with optional
 * checkboxes, track rows that carry one pill per list, and a bottom sheet with two options for a
 * match. Track rows draw their pills through CombineTrackPill, which maps each pill's tone to a
 * background and foreground pair via pillToneColors and its mark to an icon via trackMarkIcon.
 * Colours come from DesignColors token tones, and spacing, radii and typography come from
 * TangleDesignSystem. Test tags come from CombineTags, keyed by row id, track key and list id, so
 * tests can find each element. No state is held here: each callback and checked flag comes from
 * the caller's UI models.
 */
package com.velnoro.p3.ui.shell.compact.combine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleCheckbox
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold

/**
 * Small rounded label whose colours depend only on emphasized: true picks the secondary tone3
 * pair, false the tertiary tone1 pair. In each pair the background comes from the contrast theme
 * and the text colour from the dark theme.
 */
@Composable
internal fun CombineConfidenceChip(
    text: String,
    emphasized: Boolean,
) {
    val (background, textColor) = if (emphasized) {
        DesignColors.ContrastTheme.ContrastSecondary.instance.tone3 to
            DesignColors.DarkTheme.DarkSecondary.instance.tone3
    } else {
        DesignColors.ContrastTheme.ContrastTertiary.instance.tone1 to
            DesignColors.DarkTheme.DarkTertiary.instance.tone1
    }
    // Clip comes before background so the fill follows the rounded corners. Padding comes after
    // background, so the fill also covers the space around the text.
    TangleText(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
            .background(background)
            .padding(
                horizontal = TangleDesignSystem.spacing.space6,
                vertical = 2.dp,
            ),
        style = TangleDesignSystem.typography.labelMedium,
        color = textColor,
    )
}

/**
 * Row with an optional checkbox, a source icon, and a name line over a detail line. The color
 * parameter tints only the detail line; the name always uses the primary tone1.
 */
@Composable
internal fun CombineListRow(
    row: CombineListRowUiModel,
    onCheck: (() -> Unit)?,
    modifier: Modifier = Modifier,
    color: Color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheck removes the checkbox entirely instead of showing a disabled one. onCheck
        // gets no new value, so the caller must flip row.checked itself.
        if (onCheck != null) {
            TangleCheckbox(
                checked = row.checked,
                onCheckedChange = if (row.checkEnabled) {
                    { _: Boolean -> onCheck() }
                } else {
                    // When checking is disabled, the change handler is null and enabled is false,
                    // so taps on the checkbox do nothing.
                    null
                },
                enabled = row.checkEnabled,
                testTag = CombineTags.detailListTag(row.id),
            )
        }
        TangleSourceIcon(
            kind = row.source,
            modifier = Modifier.size(20.dp),
        )
        // weight(1f) gives the text column whatever width the checkbox and icon leave, so a long
        // name is cut with an ellipsis instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            TangleText(
                text = row.name,
                style = TangleDesignSystem.typography.titleMedium,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = row.detail,
                style = TangleDesignSystem.typography.bodySmall,
                color = color,
                maxLines = 1,
            )
        }
    }
}

/**
 * Track row with a title, an artist and a wrapping line of pills. When divider is true, a hairline
 * Box is emitted before the row as a sibling in the caller's layout. It sits outside rowModifier,
 * so it is neither tinted nor clickable.
 */
@Composable
internal fun CombineTrackRow(
    track: CombineTrackRowUiModel,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    divider: Boolean = false,
) {
    val spacing = TangleDesignSystem.spacing
    if (divider) {
        // The divider starts space16 in from the leading edge, which matches the row's horizontal
        // padding, so it lines up with the text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = spacing.space16)
                .height(TangleDesignSystem.strokes.hairline)
                .background(DesignColors.AccentTheme.AccentPrimary.instance.tone3)
                .testTag("ui-shell:compact-combine-track-divider"),
        )
    }
    // Order matters here: background and clickable come before padding, so the highlight and the
    // touch area cover the whole padded row. The test tag is last and covers the same bounds.
    val rowModifier = modifier
        .fillMaxWidth()
        .then(
            if (track.hasPillNeedingCheck) {
                Modifier.background(
                    DesignColors.ContrastTheme.ContrastBackground.instance.tone1,
                )
            } else {
                Modifier
            },
        )
        // Tapping the row opens the match check.
        .then(
            if (onClick != null) {
                // onClickLabel gives screen readers the action's name, and the Button role
                // announces the row as a button. With a null onClick the row is neither clickable
                // nor a button.
                Modifier
                    .clickable(onClick = onClick, onClickLabel = "Check the match")
                    .semantics { role = Role.Button }
            } else {
                Modifier
            },
        )
        .padding(horizontal = spacing.space16, vertical = spacing.space8)
        .testTag(CombineTags.trackTag(track.key))

    Column(
        modifier = rowModifier,
        verticalArrangement = Arrangement.spacedBy(spacing.space6),
    ) {
        // Title, then the artist underneath, then the pill line.
        Column {
            TangleText(
                text = track.title,
                style = TangleDesignSystem.typography.titleMedium,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TangleText(
                text = track.artist,
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // FlowRow wraps pills onto extra lines when they don't fit the width, keeping space6
        // between pills and space4 between lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(spacing.space6),
            verticalArrangement = Arrangement.spacedBy(spacing.space4),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pill's tag joins the track key with the pill's listId, so two pills with the
            // same listId on one track would share a tag.
            track.pills.forEach { pill ->
                CombineTrackPill(
                    pill = pill,
                    modifier = Modifier.testTag(CombineTags.pillTag(track.key, pill.listId)),
                )
            }
        }
    }
}

/**
 * Glanceable pill on a track row: a source icon, then the pill's mark with its
 * optional visible label, or the pill's label when there is no mark. The full
 * text goes to the content description.
 */
@Composable
internal fun CombineTrackPill(
    pill: CombineTrackPillUiModel,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val (background, foreground) = pillToneColors(pill.tone)
    // The tooltip, when present, replaces the label in the spoken text but never in the visible
    // text.
    val tip = pill.tooltip ?: pill.label
    // A list label is put in front, so listLabel "Road trip" with no tooltip and label "Added"
    // gives "Road trip: Added".
    val pillText = pill.listLabel?.let { "$it: $tip" } ?: tip
    // mergeDescendants with this description makes the pill one accessibility node. The icons
    // inside have null descriptions, so only pillText is read.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .background(background)
            .heightIn(min = 24.dp)
            .semantics(mergeDescendants = true) { contentDescription = pillText }
            .padding(horizontal = spacing.space6, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleSourceIcon(
            kind = pill.source,
            modifier = Modifier.size(14.dp),
        )
        val mark = pill.mark
        val markIcon = mark?.let(::trackMarkIcon)
        // Only a pill with a mark shows an icon, and then the icon replaces the label text.
        // visibleLabel can add short text next to the icon.
        if (markIcon != null) {
            TangleIcon(markIcon, contentDescription = null, size = TangleIconSize.Icon16, tint = foreground)
            pill.visibleLabel?.let { counter ->
                TangleText(
                    text = counter,
                    style = TangleDesignSystem.typography.labelSmall,
                    color = foreground,
                    maxLines = 1,
                )
            }
        } else {
            TangleText(
                text = pill.label,
                style = TangleDesignSystem.typography.labelSmall,
                color = foreground,
                maxLines = 1,
            )
        }
    }
}

/** Icon for a pill's mark. */
private fun trackMarkIcon(mark: CombineTrackMark) = when (mark) {
    // The when has no else, so adding a CombineTrackMark value needs a branch here. WillBeAdded
    // and ToAdd share the plus icon, and NotOnPlatform and Search share the minus icon. Those
    // pairs differ only in tone and text.
    CombineTrackMark.InList -> AppIcons.check()
    CombineTrackMark.WillBeAdded -> AppIcons.plus()
    CombineTrackMark.NotOnPlatform -> AppIcons.minus()
    CombineTrackMark.ToAdd -> AppIcons.plus()
    CombineTrackMark.Review -> AppIcons.question()
    CombineTrackMark.Search -> AppIcons.minus()
}

/** The design's six-state pill palette onto token tones. */
private fun pillToneColors(tone: CombinePillTone): Pair<Color, Color> = when (tone) {
    // First is the background and second the foreground, matching the destructuring in
    // CombineTrackPill. The when has no else, so any new CombinePillTone needs a branch here.
    CombinePillTone.Positive ->
        DesignColors.ContrastTheme.ContrastTertiary.instance.tone1 to
            DesignColors.DarkTheme.DarkTertiary.instance.tone1
    CombinePillTone.Added ->
        DesignColors.ContrastTheme.ContrastSecondary.instance.tone1 to
            DesignColors.DarkTheme.DarkSecondary.instance.tone2
    CombinePillTone.Progress ->
        DesignColors.ContrastTheme.ContrastPrimary.instance.tone5 to
            DesignColors.DarkTheme.DarkPrimary.instance.tone4
    CombinePillTone.NeedsCheck ->
        DesignColors.ContrastTheme.ContrastBackground.instance.tone3 to
            DesignColors.DarkTheme.DarkTertiary.instance.tone2
    CombinePillTone.Muted ->
        DesignColors.ContrastTheme.ContrastPrimary.instance.tone3 to
            DesignColors.DarkTheme.DarkPrimary.instance.tone8
    CombinePillTone.Problem ->
        DesignColors.ContrastTheme.ContrastSurface.instance.tone1 to
            DesignColors.DarkTheme.DarkTertiary.instance.tone3
}

/**
 * Sheet with the two ways past a match: keep it separate, or dismiss it
 * until the next search.
 */
@Composable
internal fun CombineMatchOptionsSheet(
    onKeepSeparate: () -> Unit,
    onDismiss: () -> Unit,
    onSheetDismiss: () -> Unit,
) {
    // Closing the sheet calls onSheetDismiss. The option rows only call their own callbacks, so
    // the caller decides whether choosing an option also closes the sheet.
    CompactSheetScaffold(
        onClose = onSheetDismiss,
        modifier = Modifier.testTag("ui-shell:compact-combine-options"),
        height = CompactSheetHeight.Content,
    ) {
        val spacing = TangleDesignSystem.spacing
        Column(
            modifier = Modifier.padding(horizontal = spacing.space16, vertical = spacing.space8),
        ) {
            CombineOptionRow(
                title = "Keep separate",
                subtitle = "Don't combine and don't ask again.",
                icon = AppIcons.close(),
                tag = "ui-shell:compact-combine-options:keep-separate",
                onClick = onKeepSeparate,
            )
            CombineOptionRow(
                title = "Dismiss",
                subtitle = "Hide until the next search.",
                icon = AppIcons.eyeSlash(),
                tag = "ui-shell:compact-combine-options:dismiss",
                onClick = onDismiss,
            )
        }
    }
}

/**
 * Full-width option with an icon, a title and a subtitle. mergeDescendants makes the icon and both
 * text lines one button node, and the icon's null description keeps it silent.
 */
@Composable
private fun CombineOptionRow(
    title: String,
    subtitle: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    tag: String,
    onClick: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    // Clicks go through tangleClickable, the design system's modifier, not Compose's plain
    // clickable used on track rows. The 56dp minimum height keeps the row an easy touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .tangleClickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleIcon(
            imageVector = icon,
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = DesignColors.LightTheme.LightPrimary.instance.tone4,
        )
        Column {
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.titleMedium,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            )
            TangleText(
                text = subtitle,
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
            )
        }
    }
}
