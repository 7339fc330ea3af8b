/*
 * Renders a bordered settings card that summarizes an imported music source. The card always
 * starts with an "Imported" section of three metrics, and the status variant decides the actions
 * shown below them. Connected variants then add an account or library-location section. That
 * section sits in a shared wrapper that draws a divider along its top edge. Nullable callbacks on
 * the status decide whether their buttons appear at all: a null callback leaves its button out
 * rather than showing a disabled one.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Public entry point that stacks the imported section and, for connected statuses, the matching
 * account section inside one rounded, bordered column.
 */
@Composable
fun SourceOverviewStatusCard(
    status: SourceOverviewStatus,
    modifier: Modifier = Modifier,
) {
    // One shape serves both clip and border, so the border follows the rounded corners and child
    // content is cut to the same outline.
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .border(TangleDesignSystem.strokes.thin, DesignColors.AccentTheme.AccentPrimary.tone2, shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Metrics render for every status; the status is passed too so the imported section can
        // choose its own actions.
        SourceOverviewStatusCardImportedMeta(status.metrics, status)
        // A DisconnectedDefault status adds no account section, so the card ends after the
        // imported metrics and their actions.
        when (status) {
            is SourceOverviewStatus.ConnectedDefault -> SourceOverviewStatusCardDefaultAccount(status)
            is SourceOverviewStatus.DisconnectedDefault -> Unit
            is SourceOverviewStatus.ConnectedRekordbox -> SourceOverviewStatusCardRekordboxAccount(status)
        }
    }
}

/**
 * Builds the padded "Imported" block: a heading, the metric row, then whatever actions or hint the
 * status calls for.
 */
@Composable
private fun SourceOverviewStatusCardImportedMeta(
    metrics: SourceOverviewStatusCardMetrics,
    status: SourceOverviewStatus,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(TangleDesignSystem.spacing.space16),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = "Imported",
            style = TangleDesignSystem.typography.titleSmall,
            color = DesignColors.dark.primary.instance.tone1,
            modifier = Modifier.semantics { heading() },
        )
        SourceOverviewStatusCardMetrics(metrics)
        // ConnectedRekordbox shows only metrics here, because its controls live in its account
        // section instead.
        when (status) {
            is SourceOverviewStatus.ConnectedDefault -> SourceOverviewStatusCardImportedDataActions(status.importedDataActions)
            is SourceOverviewStatus.DisconnectedDefault -> {
                // The remove button appears only when a removal callback is supplied; a null
                // callback hides it entirely.
                status.onRemoveImportedData?.let { remove ->
                    TangleButton(
                        label = "Remove imported data",
                        onClick = remove,
                        size = TangleButtonSize.Small,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Destructive,
                        leadingIcon = AppIcons.trash,
                    )
                }
                // The hint interpolates sourceName, so a source named "Box" yields "Reconnect to
                // Box to sync again."
                if (status.showReconnectHint) {
                    TangleText(
                        text = "Your imported tracks and playlists are still available in Tangle. Reconnect to ${status.sourceName} to sync again.",
                        style = TangleDesignSystem.typography.note,
                        color = DesignColors.dark.primary.instance.tone8,
                    )
                }
            }
            is SourceOverviewStatus.ConnectedRekordbox -> Unit
        }
    }
}

/**
 * Lays out the connected-default actions as small neutral tonal buttons that wrap onto extra lines
 * when they run out of width.
 */
@Composable
private fun SourceOverviewStatusCardImportedDataActions(actions: List<SourceOverviewStatusCardAction>) {
    // Returning early emits no child at all, so the parent's spacedBy arrangement does not add an
    // empty gap after the metrics.
    if (actions.isEmpty()) {
        return
    }
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
    ) {
        // Each button takes its own loading flag and modifier, so callers can show progress on one
        // action without touching the others.
        actions.forEach { action ->
            TangleButton(
                label = action.label,
                onClick = action.onClick,
                size = TangleButtonSize.Small,
                appearance = TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                loading = action.loading,
                modifier = action.modifier,
            )
        }
    }
}

/**
 * Shows lists, tracks and last sync side by side.
 */
@Composable
private fun SourceOverviewStatusCardMetrics(metrics: SourceOverviewStatusCardMetrics) {
    // Every metric has weight 1f, so the three columns split the width left after spacing equally,
    // whatever their text length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
        verticalAlignment = Alignment.Top,
    ) {
        SourceOverviewStatusCardMetric(
            label = "Lists",
            value = metrics.lists,
            modifier = Modifier.weight(1f),
        )
        SourceOverviewStatusCardMetric(
            label = "Tracks",
            value = metrics.tracks,
            modifier = Modifier.weight(1f),
        )
        // Unlike the fixed "Lists" and "Tracks" labels, this label comes from the metrics, so
        // callers choose its wording.
        SourceOverviewStatusCardMetric(
            label = metrics.lastSyncLabel,
            value = metrics.lastSync,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * One label-over-value pair, label muted and value in the primary tone.
 */
@Composable
private fun SourceOverviewStatusCardMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // Merging descendants makes accessibility services read label and value as one node; the empty
    // block adds no other semantics.
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.bodyMedium,
            color = DesignColors.dark.secondary.instance.tone4,
        )
        TangleText(
            text = value,
            style = TangleDesignSystem.typography.bodySmall,
            color = DesignColors.dark.primary.instance.tone1,
        )
    }
}

/**
 * Account section for a connected default source: a heading chosen by identity kind, the account
 * value, and an optional disconnect button.
 */
@Composable
private fun SourceOverviewStatusCardDefaultAccount(status: SourceOverviewStatus.ConnectedDefault) {
    SourceOverviewStatusCardAccountSection {
        TangleText(
            text = when (status.identityKind) {
                SourceOverviewStatusCardIdentityKind.Account -> "Account"
                SourceOverviewStatusCardIdentityKind.File -> "File"
            },
            style = TangleDesignSystem.typography.titleSmall,
            color = DesignColors.dark.primary.instance.tone1,
            modifier = Modifier.semantics { heading() },
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
            horizontalAlignment = Alignment.Start,
        ) {
            // The "<sourceName> account" caption appears only for Account identities; File
            // identities show just the value under the heading.
            if (status.identityKind == SourceOverviewStatusCardIdentityKind.Account) {
                TangleText(
                    text = "${status.sourceName} account",
                    style = TangleDesignSystem.typography.bodyMedium,
                    color = DesignColors.dark.secondary.instance.tone4,
                )
            }
            TangleText(
                text = status.accountValue,
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.dark.primary.instance.tone1,
            )
        }
        // Disconnect is offered only when the status carries a callback.
        status.onDisconnect?.let { disconnect ->
            SourceOverviewStatusCardDisconnectButton(status.sourceName, disconnect)
        }
    }
}

/**
 * Account section for a Rekordbox source: the library path with a folder icon, plus optional
 * change-location and disconnect buttons.
 */
@Composable
private fun SourceOverviewStatusCardRekordboxAccount(status: SourceOverviewStatus.ConnectedRekordbox) {
    SourceOverviewStatusCardAccountSection {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
            horizontalAlignment = Alignment.Start,
        ) {
            // The caption is held to one ellipsized line, while the path below has no line limit
            // and can wrap.
            TangleText(
                text = "Library location",
                style = TangleDesignSystem.typography.bodyMedium,
                color = DesignColors.dark.secondary.instance.tone4,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.small)),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
                verticalAlignment = Alignment.Top,
            ) {
                // The null content description makes screen readers skip the icon, since the path
                // text next to it carries the meaning.
                TangleIcon(
                    icon = AppIcons.folder,
                    contentDescription = null,
                    size = TangleIconSize.Icon20,
                    tint = DesignColors.LightTheme.LightPrimary.tone1,
                )
                // Weight 1f gives the path all the row width after the icon, so long paths wrap
                // inside the card instead of pushing past it.
                TangleText(
                    text = status.libraryPath,
                    style = TangleDesignSystem.typography.bodySmall,
                    color = DesignColors.dark.primary.instance.tone1,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The FlowRow holds a single extra-small button and is emitted only when a change-location
        // callback exists.
        status.onChangeLocation?.let { changeLocation ->
            androidx.compose.foundation.layout.FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
            ) {
                TangleButton(
                    label = "Change location",
                    onClick = changeLocation,
                    size = TangleButtonSize.ExtraSmall,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                )
            }
        }
        status.onDisconnect?.let { disconnect ->
            SourceOverviewStatusCardDisconnectButton(status.sourceName, disconnect)
        }
    }
}

/**
 * Wraps account content in a padded, spaced column with a divider drawn behind it, separating it
 * from the imported section above.
 */
@Composable
private fun SourceOverviewStatusCardAccountSection(content: @Composable () -> Unit) {
    // Theme values are read here because the draw lambda is not composable.
    val dividerThickness = TangleDesignSystem.strokes.thin
    val dividerColor = DesignColors.AccentTheme.AccentPrimary.tone2
    // drawBehind comes before padding in the chain, so the divider is drawn across the full
    // unpadded width at the section's top edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                drawDivider(
                    thickness = dividerThickness,
                    color = dividerColor,
                )
            }
            .padding(TangleDesignSystem.spacing.space16),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Shared destructive button for both connected variants; with a sourceName of "Files" the label
 * reads "Disconnect Files".
 */
@Composable
private fun SourceOverviewStatusCardDisconnectButton(
    sourceName: String,
    disconnect: () -> Unit,
) {
    TangleButton(
        label = "Disconnect $sourceName",
        onClick = disconnect,
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Tonal,
        tone = TangleButtonTone.Destructive,
    )
}

/**
 * Draws a horizontal line of the given thickness along the top edge of the current draw area.
 */
private fun DrawScope.drawDivider(
    thickness: Dp,
    color: Color,
) {
    val strokePx = thickness.toPx()
    // Centering the stroke at half its width keeps it fully inside the bounds: a 2px stroke at y =
    // 1 covers 0 to 2 instead of losing half above the top.
    drawLine(
        color = color,
        start = Offset(0f, strokePx / 2f),
        end = Offset(size.width, strokePx / 2f),
        strokeWidth = strokePx,
    )
}
