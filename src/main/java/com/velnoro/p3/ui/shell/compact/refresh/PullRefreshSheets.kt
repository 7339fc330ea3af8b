/*
 * Builds the pull-to-refresh confirmation sheets: one for syncing the whole library, with a
 * checkbox per source, and one for a single source or playlist. Both public sheets pass their
 * title, labels, confirm enablement and callbacks to PullRefreshSheetFrame. The frame lays out the
 * title, an optional cloud banner, the caller's body and the auto-sync checkbox, with a fixed
 * two-button footer below. Each sheet keeps its selection and checkbox state in remember and hands
 * it back only through onConfirm, so dismissing discards it. Two plain string helpers build row
 * text, and the cloud glyph is a vector built once for the file.
 */
package com.velnoro.p3.ui.shell.compact.refresh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCheckbox
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SheetButton
import com.velnoro.p3.ui.support.formatCount
import kotlin.time.Instant

/**
 * The pull-to-refresh bottom sheets: scope ("Sync this source?" /
 * "Sync this playlist?") and library. Both share the compact sheet
 * scaffold and the "Not now" / confirm (brand) button row; only the
 * body and the confirm label differ.
 */

/** Detail line of a playlist source: playlist count and last sync time,
 * or null when neither is known. */
fun playlistSourceDetail(
    onThisDevice: Boolean,
    playlistCount: Int?,
    lastSyncedAt: Instant?,
    now: Instant,
): String? {
    // A source that does not sync on this device always gets this fixed text, even when a count or
    // sync time is known.
    if (!onThisDevice) {
        return "Syncs on your computer"
    }
    // Keeps only the known parts and joins them with a middle dot. For example, a count of 1 plus
    // a sync time gives "1 playlist · synced …", and a count of 0 gives "0 playlists". When both
    // inputs are null the joined string is empty, and ifEmpty turns it into null.
    return listOfNotNull(
        playlistCount?.let { "$it ${if (it == 1) "playlist" else "playlists"}" },
        lastSyncedAt?.let { "synced ${relativeTime(it, now)}" },
    ).joinToString(" \u00b7 ").ifEmpty { null }
}

/** Label of the local-files row, with the track count when known. */
fun filesRowLabel(trackCount: Long?): String {
    // Only a count of exactly 1 takes the singular, so 0 reads "0 tracks"; the number itself goes
    // through formatCount.
    if (trackCount != null) {
        return "Files \u00b7 ${formatCount(trackCount)} ${if (trackCount == 1L) "track" else "tracks"}"
    }
    return "Files"
}

/**
 * Lets the user choose which sources to sync. onConfirm receives the chosen ids in library.sources
 * order, plus whether the auto-sync box is ticked.
 */
@Composable
fun PullRefreshLibrarySheet(
    library: PullRefreshTarget.Library,
    onConfirm: (syncedSourceIds: List<String>, autoSync: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Selection starts with every online source; the auto-sync
    // checkbox starts unchecked.
    var selected by remember(library.sources) {
        // Keyed on library.sources, so a new sources list resets the selection to every source
        // that syncs here and drops the user's choices. autoConfirmed has no key and survives that
        // reset.
        mutableStateOf(
            library.sources
                .filter { it.syncsHere }
                .map { it.id }
                .toSet(),
        )
    }
    // Starts false on each new composition of the sheet, so any earlier "without asking" choice is
    // not reflected here.
    var autoConfirmed by remember { mutableStateOf(false) }
    // Recomputed on every recomposition and filtered by syncsHere again, so an id left in selected
    // for a source that no longer syncs here is not sent. When chosen is empty, the confirm button
    // is disabled.
    val chosen = library.sources.filter { it.syncsHere && it.id in selected }.map { it.id }

    PullRefreshSheetFrame(
        title = "Sync your library?",
        cloud = library.cloud,
        checkboxLabel = "Sync sources without asking when I pull",
        autoChecked = autoConfirmed,
        onAutoCheckedChange = { autoConfirmed = it },
        confirmLabel = PullRefreshText.syncCountLabel(chosen.size),
        confirmEnabled = chosen.isNotEmpty(),
        onConfirm = { onConfirm(chosen, autoConfirmed) },
        onDismiss = onDismiss,
        testTag = "compact-pull-refresh:library-sheet",
    ) {
        Column {
            for (source in library.sources) {
                // Rows for sources that do not sync here always show as unchecked, whatever
                // selected holds.
                val isChecked = source.syncsHere && source.id in selected
                SourceCheckboxRow(
                    row = source,
                    checked = isChecked,
                    onCheckedChange = { on ->
                        selected = if (on) selected + source.id else selected - source.id
                    },
                )
            }
        }
        // Fixed explanatory copy shown below the source list on every library sheet.
        BodyText("A full sync can take several minutes. Keep using Tangle meanwhile; you’ll review changes per source.")
    }
}

/**
 * Confirms one source or playlist. Confirm is always enabled, and onConfirm receives only the
 * auto-sync flag.
 */
@Composable
fun PullRefreshScopeSheet(
    target: PullRefreshTarget.Scope,
    onConfirm: (autoSync: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The auto-sync checkbox starts unchecked.
    var autoConfirmed by remember { mutableStateOf(false) }
    val isPlaylist = target.isPlaylist
    // Chooses which preference the checkbox label names: Playlists for a playlist target, Sources
    // for anything else.
    val pref = if (isPlaylist) PullRefreshSyncKind.Playlists else PullRefreshSyncKind.Sources
    PullRefreshSheetFrame(
        title = if (isPlaylist) "Sync this playlist?" else "Sync this source?",
        cloud = target.cloud,
        checkboxLabel = PullRefreshText.syncPreferenceLabel(pref),
        autoChecked = autoConfirmed,
        onAutoCheckedChange = { autoConfirmed = it },
        confirmLabel = if (isPlaylist) "Sync playlist" else "Sync source",
        confirmEnabled = true,
        onConfirm = { onConfirm(autoConfirmed) },
        onDismiss = onDismiss,
        testTag = "compact-pull-refresh:scope-sheet",
    ) {
        // Header row showing the target's icon, its name truncated to one line, and an optional
        // last-synced caption.
        Row(
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleSourceIcon(
                kind = target.sourceKind,
                modifier = Modifier.size(20.dp),
            )
            Column {
                TangleText(
                    text = target.name,
                    style = TangleDesignSystem.typography.bodyStrong(),
                    color = DesignColors.Text.Neutral.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The caption line is left out entirely when lastSyncedLine is null.
                target.lastSyncedLine?.let { line ->
                    TangleText(
                        text = line,
                        style = TangleDesignSystem.typography.caption(),
                        color = DesignColors.Text.Neutral.secondary,
                    )
                }
            }
        }
        // The description is built from platformName only, so playlist and source targets show the
        // same text.
        BodyText(PullRefreshText.sourcesSyncDescription(target.platformName))
    }
}

/** The shared sheet scaffold: title, optional cloud banner, body, the
 * auto-sync checkbox, and the shared footer button row. */
@Composable
private fun PullRefreshSheetFrame(
    title: String,
    cloud: CloudCheckResult?,
    checkboxLabel: String,
    autoChecked: Boolean,
    onAutoCheckedChange: (Boolean) -> Unit,
    confirmLabel: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    testTag: String,
    body: @Composable () -> Unit,
) {
    val space = TangleDesignSystem.spacing
    // The buttons sit in the scaffold's footer slot, outside the scrolling body, so they stay in
    // place while the body scrolls. "Not now" and the scaffold's close both call onDismiss.
    CompactSheetScaffold(
        onClose = onDismiss,
        modifier = Modifier.testTag(testTag),
        height = CompactSheetHeight.Content,
        footer = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = space.space24, end = space.space24, top = space.space16, bottom = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(space.space8),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight(1f), so they split the row width equally whatever their
                // labels.
                SheetButton(
                    label = "Not now",
                    onClick = onDismiss,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    testTag = "compact-pull-refresh:not-now",
                    modifier = Modifier.weight(1f),
                )
                // When confirmEnabled is false the button is shown but cannot be pressed; this is
                // how the library sheet blocks an empty selection.
                SheetButton(
                    label = confirmLabel,
                    onClick = onConfirm,
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                    testTag = "compact-pull-refresh:confirm",
                    modifier = Modifier.weight(1f),
                    enabled = confirmEnabled,
                )
            }
        },
    ) {
        // The body takes the weighted space the scaffold gives it and scrolls vertically when
        // taller, so a long source list stays reachable above the fixed footer.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .fillMaxWidth()
                .padding(start = space.space24, end = space.space24, top = space.space8),
            verticalArrangement = Arrangement.spacedBy(space.space16),
        ) {
            // Marked as a heading in semantics, so accessibility services can navigate to it.
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.title(),
                color = DesignColors.Text.Neutral.primary,
                modifier = Modifier.semantics { heading() },
            )
            // The banner appears only when a cloud check result is supplied.
            if (cloud != null) {
                CloudBanner(cloud)
            }
            body()
            // The auto-sync checkbox always comes last, after the caller's body.
            CheckboxRow(
                label = checkboxLabel,
                checked = autoChecked,
                onCheckedChange = onAutoCheckedChange,
                modifier = Modifier.testTag("compact-pull-refresh:without-asking"),
            )
        }
    }
}

/** The cloud-check banner with the updated / up-to-date outcome. */
@Composable
private fun CloudBanner(cloud: CloudCheckResult) {
    val space = TangleDesignSystem.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TangleDesignSystem.radii.md))
            .background(DesignColors.Background.Neutral.surfaceHighlight)
            .padding(horizontal = space.space12, vertical = space.space10)
            .testTag("compact-pull-refresh:cloud-banner"),
        horizontalArrangement = Arrangement.spacedBy(space.space10),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Exhaustive over the two results. Updated shows the cloud glyph in the accent tint, and
        // UpToDate shows a check circle in the success colour. Both icons have a null
        // contentDescription, so only the text label carries the meaning.
        when (cloud) {
            CloudCheckResult.Updated ->
                TangleIcon(
                    imageVector = cloudIcon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DesignColors.Icon.Accent.primary,
                )
            CloudCheckResult.UpToDate ->
                TangleIcon(
                    imageVector = AppIcons.checkCircle(),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DesignColors.Text.Status.success,
                )
        }
        TangleText(
            text = PullRefreshText.cloudCheckLabel(cloud),
            style = TangleDesignSystem.typography.body(),
            color = DesignColors.Text.Neutral.secondary,
        )
    }
}

/** A library-sheet source row: the whole row toggles the checkbox; an
 * offline source is disabled and dimmed. */
@Composable
private fun SourceCheckboxRow(
    row: PullRefreshSourceRowUiModel,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val space = TangleDesignSystem.spacing
    // The whole row is the toggle target with a checkbox role. For a source that does not sync
    // here it is disabled, so taps do nothing. Each row's test tag comes from its source id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(
                value = checked,
                enabled = row.syncsHere,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ).padding(vertical = space.space4)
            .testTag(PullRefreshKeys.sourceKey(row.id)),
        horizontalArrangement = Arrangement.spacedBy(space.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null so taps are not handled twice; the row's toggleable handles
        // them. A disabled source's checkbox is dimmed to 40%.
        TangleCheckbox(
            checked = checked,
            onCheckedChange = null, // gesture is on the whole row
            enabled = row.syncsHere,
            modifier = if (row.syncsHere) Modifier else Modifier.alpha(0.40f),
        )
        // The icon and text of a disabled source are dimmed to 50%, separately from the checkbox's
        // 40%.
        Row(
            modifier = Modifier
                .weight(1f)
                .alpha(if (row.syncsHere) 1.0f else 0.50f),
            horizontalArrangement = Arrangement.spacedBy(space.space12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleSourceIcon(
                kind = row.sourceKind,
                modifier = Modifier.size(20.dp),
            )
            Column {
                TangleText(
                    text = row.name,
                    style = TangleDesignSystem.typography.bodyStrong(),
                    color = DesignColors.Text.Neutral.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The detail caption, such as the output of playlistSourceDetail, is shown only
                // when it is non-null.
                row.detail?.let { detail ->
                    TangleText(
                        text = detail,
                        style = TangleDesignSystem.typography.caption(),
                        color = DesignColors.Text.Neutral.secondary,
                    )
                }
            }
        }
    }
}

/** A labelled sheet checkbox row; the whole row toggles. */
@Composable
private fun CheckboxRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val space = TangleDesignSystem.spacing
    // The caller's modifier comes first, so a test tag passed in lands on the toggleable row.
    // Unlike SourceCheckboxRow, this row is never disabled.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
        horizontalArrangement = Arrangement.spacedBy(space.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Display only: a null callback leaves tap handling to the row's toggleable.
        TangleCheckbox(
            checked = checked,
            onCheckedChange = null,
        )
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.body(),
            color = DesignColors.Text.Neutral.secondary,
        )
    }
}

/**
 * Shared style for explanatory copy: body type in the secondary text colour.
 */
@Composable
private fun BodyText(text: String) {
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.body(),
        color = DesignColors.Text.Neutral.secondary,
    )
}

/** The 24dp cloud glyph of the cloud-check banner. */
private val cloudIcon: ImageVector = ImageVector.Builder(
    name = "PullRefreshCloud",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).path(
    stroke = SolidColor(DesignColors.Icon.Accent.primary),
    strokeLineWidth = 1.5f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
) {
    // Starts the outline at the bottom-left and draws the flat bottom edge to the right.
    moveTo(7f, 19f)
    horizontalLineTo(17.5f)
    // Three arcs follow, each ending where the next one starts. The last arc returns to the
    // starting point, so close() only seals the stroke join.
    arcTo(4.5f, 4.5f, 0f, isMoreThanHalf = false, isPositiveArc = false, 17.9f, 10.02f)
    arcTo(6f, 6f, 0f, isMoreThanHalf = false, isPositiveArc = false, 6.4f, 10.6f)
    arcTo(4.2f, 4.2f, 0f, isMoreThanHalf = false, isPositiveArc = false, 7f, 19f)
    close()
}.build()
