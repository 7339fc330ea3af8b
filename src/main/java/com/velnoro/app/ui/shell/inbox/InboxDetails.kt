/*
 * Renders the inbox inspector: the details of one selected arrival or, when nothing is selected,
 * an overview of the feed. InboxInspectorContent and InboxCompactDetails read selection and screen
 * state from InboxViewModel. They pass an InboxDetailsModel, a playback snapshot and the callbacks
 * from buildInboxCallbacks to InboxDetailsPanel. The panel stacks an identity header fed by the
 * summary and metadata helpers, source sections, a caller-supplied content slot, an optional
 * comparison, a track list and the action list. Every button here only forwards the row id, entry
 * id or a compare ref to InboxDetailsActions; no state is changed in this file.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.ui.shell.inspector.InspectorContent
import com.velnoro.ui.shell.inspector.InspectorIdentity
import com.velnoro.ui.shell.inspector.InspectorItem
import com.velnoro.ui.shell.inspector.InspectorListAction
import com.velnoro.ui.shell.inspector.InspectorMetaRow
import com.velnoro.ui.shell.inspector.InspectorSection
import com.velnoro.ui.shell.inspector.InspectorListActions
import com.velnoro.ui.shell.inspector.InspectorStat
import com.velnoro.ui.shell.inspector.InspectorTrackSourceItem
import com.velnoro.ui.shell.inspector.InspectorTrackSourcesSection
import com.velnoro.app.ui.shell.library.kindOfSource

import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
/**
 * Draws the full detail stack for one row in a fixed top-to-bottom order. model.row supplies the
 * display labels and status, and model.entry supplies the raw fields behind the subtitle, duration
 * and metadata. The playback snapshot decides the play button state by matching the row id, so a
 * snapshot for another row shows this one as closed and not playing.
 */
@Composable
fun InboxDetailsPanel(
    model: InboxDetailsModel,
    actions: InboxDetailsActions,
    modifier: Modifier = Modifier,
    playback: InboxPlayback = InboxPlayback(),
    content: @Composable () -> Unit = {},
) {
    val row = model.row
    val entry = model.entry
    Column(
        modifier = modifier.fillMaxWidth().testTag("inbox:details"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A dismissed row never offers play, even when row.canPlay is true. isPlaying is true only
        // when the snapshot matches this row and reports playing, so a playing snapshot for
        // another row has no effect here.
        InspectorIdentity(
            content = InspectorContent.Track(
                artwork = row.artwork,
                title = row.title,
                artist = row.artist,
                albumYear = entry.buildSubtitle(),
                stats = buildSummaryRows(model),
                metadata = buildMetadataRows(model),
                canPlay = row.canPlay && row.status != InboxRowStatus.Dismissed,
                isPlaybackOpen = playback.matches(row.id),
                isPlaying = playback.matches(row.id) && playback.isPlaying,
                onPlaybackClick = { actions.onPlay(row.id) },
            ),
        )
        // A single web source that always shows, labelled with the publisher and with the format
        // and kind labels joined by a middle dot. Tapping it opens the page only when row.pageUrl
        // is set; with no URL the tap does nothing.
        InspectorTrackSourcesSection(
            sources = listOf(
                InspectorTrackSourceItem(
                    label = entry.publisherName,
                    source = SourceKind.Web,
                    secondaryText = "${row.formatLabel} · ${row.kindLabel}",
                    onClick = { if (row.pageUrl != null) actions.onOpen(row.id) },
                ),
            ),
            title = "From",
        )
        // The collection section is left out entirely when there are no library sources, rather
        // than drawn with an empty list.
        if (model.librarySources.isNotEmpty()) {
            InspectorTrackSourcesSection(
                sources = model.librarySources.map { source ->
                    InspectorTrackSourceItem(
                        label = source.displayName,
                        source = kindOfSource(source),
                    )
                },
                title = "In your collection",
            )
        }
        // The caller's slot sits between the source sections and the comparison; both callers use
        // it to show alsoAvailableOn for the matching entry.
        content()
        // The comparison is passed entry.id, not row.id, and it goes on to the same-track and
        // different-track callbacks.
        model.compare?.let { CompareSection(entry.id, it, actions) }
        if (model.tracks.isNotEmpty()) TracksSection(model.tracks, actions)
        Actions(model, actions)
    }
}

/**
 * Builds the album-and-year subtitle from whichever parts are present. For example, kind "release"
 * with title "Blue" and releaseDate "2021-03-04" gives "Blue · 2021". Blank or missing parts are
 * dropped, so with neither part the result is an empty string.
 */
private fun InboxEntry.buildSubtitle(): String {
    // For a release the entry's own title serves as the album name; for any other kind the album
    // field is used.
    val albumPart = (if (kind == "release") title else album)
        ?.takeIf { it.isNotBlank() }
    // Takes the first four characters of the date as the year, whatever the date's format.
    val yearPart = releaseDate
        ?.take(4)
        ?.takeIf { it.isNotBlank() }
    return listOfNotNull(albumPart, yearPart).joinToString(" · ")
}

/**
 * Sums only the tracks that have a duration and converts milliseconds to whole seconds by integer
 * division. For example, 180500 and 200999 with one null give 381499 ms, which becomes 381 s. With
 * no known durations the result is null rather than 0.
 */
private fun InboxEntry.totalDurationSeconds(): Int? =
    tracks.mapNotNull { it.durationMs }.takeIf { it.isNotEmpty() }?.sum()?.div(1000)?.toInt()

/**
 * Null and blank strings both become an empty text item, so every metadata row is still built,
 * with an empty value.
 */
private fun String?.toDisplayValue(): InspectorItem.Text =
    InspectorItem.Text(this?.takeIf { it.isNotBlank() }.orEmpty())

/**
 * Builds the header stats in the order duration, tracks and arrived. TRACKS appears only when the
 * model has tracks, so the list holds two or three stats.
 */
private fun buildSummaryRows(model: InboxDetailsModel): List<InspectorStat> {
    val entry = model.entry
    val row = model.row
    // A blank arrival label is shown as a dash so the stat never appears empty.
    val arrived = row.arrivedLabel.ifBlank { "—" }
    return buildList {
        // The duration may be null here, and it is passed to durationLabel as is.
        add(InspectorStat(label = "DURATION", value = InboxStrings.durationLabel(entry.totalDurationSeconds())))
        if (model.tracks.isNotEmpty()) add(InspectorStat(label = "TRACKS", value = model.tracks.size.toString()))
        add(InspectorStat(label = "ARRIVED", value = arrived))
    }
}

/**
 * Always builds nine rows in a fixed order. The album row uses the same release rule as
 * buildSubtitle, and genres are joined with commas, so an empty genre list gives an empty value.
 */
private fun buildMetadataRows(model: InboxDetailsModel): List<InspectorMetaRow> {
    val entry = model.entry
    val row = model.row
    return listOf(
        InspectorMetaRow("Status", row.statusLabel.toDisplayValue()),
        InspectorMetaRow("Title", entry.title.toDisplayValue()),
        InspectorMetaRow("Artist", row.artist.toDisplayValue()),
        InspectorMetaRow("Album", (if (entry.kind == "release") entry.title else entry.album).toDisplayValue()),
        InspectorMetaRow("Release date", entry.releaseDate.toDisplayValue()),
        InspectorMetaRow("Genre", entry.genres.joinToString(", ").toDisplayValue()),
        InspectorMetaRow("Label", entry.label.toDisplayValue()),
        InspectorMetaRow("Duration", entry.totalDurationSeconds()?.let(InboxStrings::durationLabel).toDisplayValue()),
        InspectorMetaRow("Kind", row.kindLabel.toDisplayValue()),
    )
}

/**
 * Lists each track with its number, title and state. Each row carries a test tag from
 * InboxDetailsKeys.trackKey with the track ref.
 */
@Composable
private fun TracksSection(tracks: List<InboxDetailsTrack>, actions: InboxDetailsActions) {
    InspectorSection(title = "Tracks") {
        Column(
            modifier = Modifier.padding(
                horizontal = TangleDesignSystem.spacing.space16,
                vertical = TangleDesignSystem.spacing.space8,
            ),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                TangleDesignSystem.spacing.space4,
            ),
            horizontalAlignment = Alignment.Start,
        ) {
            // The list is built eagerly with forEach inside a Column, with no lazy loading, so
            // every track is composed at once.
            tracks.forEach { track ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(InboxDetailsKeys.trackKey(track.ref)),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                        TangleDesignSystem.spacing.space8,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The number column has a fixed width of 20dp so titles line up; a track
                    // without a number shows an empty cell.
                    TangleText(
                        text = track.number?.toString().orEmpty(),
                        modifier = Modifier.width(20.dp),
                        style = TangleDesignSystem.typography.caption(),
                        color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                    )
                    TangleText(
                        text = track.title,
                        modifier = Modifier.weight(1f),
                        style = TangleDesignSystem.typography.body(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // An unsure track shows its state as a link that starts a comparison for that
                    // track's ref, the same callback the Compare action uses. Other tracks show
                    // the state as plain caption text.
                    if (track.unsure) {
                        TangleButton(
                            text = track.state,
                            onClick = { actions.onCompare(track.ref) },
                            appearance = TangleButtonAppearance.Link,
                            tone = TangleButtonTone.Neutral,
                            size = TangleButtonSize.Small,
                        )
                    } else {
                        TangleText(
                            text = track.state,
                            style = TangleDesignSystem.typography.caption(),
                            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Collects the row's available actions in a fixed order: keep, then restore or show, then compare,
 * dismiss and open. All of them go out as one group.
 */
@Composable
private fun Actions(model: InboxDetailsModel, actions: InboxDetailsActions) {
    val row = model.row
    // Keep is offered only when the model supplies a label for it, and it shows a loading state
    // while row.keeping is true.
    val actionItems = buildList {
        model.keepLabel?.let { keepLabel ->
            add(
                InspectorListAction(
                    label = keepLabel,
                    icon = AppIcons.plusCircle,
                    trailing = TangleListItemTrailing.None,
                    isLoading = row.keeping,
                    testTag = "inbox:details:keep",
                    onClick = { actions.onKeep(row.id) },
                ),
            )
        }
        // A dismissed row can only be restored here. Kept and AlreadyYours rows get a Show action
        // that leads to the library. Other statuses add nothing at this step.
        when (row.status) {
            InboxRowStatus.Dismissed -> add(
                InspectorListAction(
                    label = "Move to New",
                    icon = AppIcons.arrowCounterClockwise,
                    trailing = TangleListItemTrailing.None,
                    onClick = { actions.onRestore(row.id) },
                ),
            )
            // AlreadyYours also qualifies for Dismiss below, so such a row shows both Show and
            // Dismiss.
            InboxRowStatus.Kept, InboxRowStatus.AlreadyYours -> add(
                InspectorListAction(
                    label = "Show",
                    icon = AppIcons.eye,
                    trailing = TangleListItemTrailing.Chevron,
                    onClick = { actions.onShowInLibrary(row.id) },
                ),
            )
            else -> Unit
        }
        // Only offered while the comparison isn't already shown inline.
        model.compareRef?.takeIf { model.compare == null }?.let { compareRef ->
            add(
                InspectorListAction(
                    label = "Compare",
                    icon = AppIcons.intersect,
                    trailing = TangleListItemTrailing.Chevron,
                    testTag = "inbox:details:compare",
                    onClick = { actions.onCompare(compareRef) },
                ),
            )
        }
        // Dismiss is offered for New, MightBeYours and AlreadyYours rows; Kept and Dismissed rows
        // never get it.
        if (row.status in listOf(
                InboxRowStatus.New,
                InboxRowStatus.MightBeYours,
                InboxRowStatus.AlreadyYours,
            )
        ) {
            add(
                InspectorListAction(
                    label = "Dismiss",
                    icon = AppIcons.close,
                    trailing = TangleListItemTrailing.None,
                    testTag = "inbox:details:dismiss",
                    onClick = { actions.onDismiss(row.id) },
                ),
            )
        }
        // Open follows the same pageUrl rule as the source item's tap handler.
        if (row.pageUrl != null) {
            add(
                InspectorListAction(
                    label = "Open",
                    icon = AppIcons.arrowSquareOut,
                    trailing = TangleListItemTrailing.None,
                    testTag = "inbox:details:open",
                    onClick = { actions.onOpen(row.id) },
                ),
            )
        }
    }
    // With no actions, the Actions section and its tagged wrapper are not drawn at all.
    if (actionItems.isNotEmpty()) {
        Box(modifier = Modifier.testTag("inbox:details:actions")) {
            InspectorListActions(title = "Actions", actions = listOf(actionItems))
        }
    }
}

/**
 * Shows the arrival side by side with the collection copy and asks the user to decide. Both
 * buttons pass the entry id with compare.ref, so the choice applies to that pair.
 */
@Composable
private fun CompareSection(id: String, compare: InboxCompareModel, actions: InboxDetailsActions) {
    InspectorSection(title = "Compare") {
        Column(
            modifier = Modifier.padding(
                horizontal = TangleDesignSystem.spacing.space16,
                vertical = TangleDesignSystem.spacing.space8,
            ),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                TangleDesignSystem.spacing.space8,
            ),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header line has a blank label and is always bold and never highlighted. It names
            // the two columns: the arrival heading on the left and the collection on the right.
            CompareLine("", compare.arrivalHeading, "In your collection", bold = true, highlighted = false)
            compare.rows.forEach { line ->
                CompareLine(line.label, line.arrival, line.library, bold = false, highlighted = line.differsFromLibrary)
            }
            Row(
                modifier = Modifier.padding(top = TangleDesignSystem.spacing.space4),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    TangleDesignSystem.spacing.space8,
                ),
                verticalAlignment = Alignment.Top,
            ) {
                // The two verdict buttons differ only in callback and styling; the tonal neutral
                // button is for the different-track answer.
                TangleButton(
                    text = "It’s a different track",
                    onClick = { actions.onDifferentTrack(id, compare.ref) },
                    modifier = Modifier.testTag("inbox:details:different-track"),
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    size = TangleButtonSize.Small,
                )
                TangleButton(
                    text = "Same track",
                    onClick = { actions.onSameTrack(id, compare.ref) },
                    modifier = Modifier.testTag("inbox:details:same-track"),
                    size = TangleButtonSize.Small,
                )
            }
        }
    }
}

/**
 * Draws one comparison line in three columns. The label column has a fixed width of 56dp, and the
 * arrival and library values share the remaining width equally.
 */
@Composable
private fun CompareLine(
    label: String,
    arrival: String,
    library: String,
    bold: Boolean,
    highlighted: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
            TangleDesignSystem.spacing.space8,
        ),
        verticalAlignment = Alignment.Top,
    ) {
        TangleText(
            text = label,
            modifier = Modifier.width(56.dp),
            style = TangleDesignSystem.typography.caption(),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        )
        // A blank value is shown as an en dash. Highlighting colours both value cells together,
        // marking the whole line as different from the library copy.
        TangleText(
            text = arrival.ifBlank { "–" },
            modifier = Modifier.weight(1f),
            style = if (bold) TangleDesignSystem.typography.captionStrong() else TangleDesignSystem.typography.caption(),
            color = if (highlighted) DesignColors.DarkTheme.DarkTertiary.instance.tone2 else DesignColors.DarkTheme.DarkPrimary.instance.tone1,
        )
        TangleText(
            text = library.ifBlank { "–" },
            modifier = Modifier.weight(1f),
            style = if (bold) TangleDesignSystem.typography.captionStrong() else TangleDesignSystem.typography.caption(),
            color = if (highlighted) DesignColors.DarkTheme.DarkTertiary.instance.tone2 else DesignColors.DarkTheme.DarkPrimary.instance.tone1,
        )
    }
}

/**
 * The details of the one selected row in a sheet, for the compact layout (moved out of [InboxHost],
 * which draws it while compact, with the panel above).
 */
@Composable
internal fun InboxCompactDetails(
    viewModel: InboxViewModel,
    callbacks: InboxHostCallbacks,
    detailsTarget: InboxDetailsModel?,
    filterOptions: InboxPlayback,
    isCompact: Boolean,
) {
    // Nothing is drawn when the layout isn't compact or when no row is selected; closing the sheet
    // clears the selection in the view model.
    if (isCompact) {
        detailsTarget?.let { detail ->
            CompactSheetScaffold(
                onClose = viewModel::clearSelection,
                modifier = Modifier.testTag("inbox:details"),
            ) {
                // Gets the same callbacks and content slot as the inspector pane, so the sheet and
                // the side pane show matching details and actions.
                InboxDetailsPanel(
                    model = detail,
                    actions = buildInboxCallbacks(viewModel, callbacks),
                    playback = filterOptions,
                    content = {
                        viewModel.findEntry(detail.row.id)?.let { entry ->
                            callbacks.alsoAvailableOn(entry)
                        }
                    },
                )
            }
        }
    }

}

/**
 * Chooses between the details panel and the overview, based on the view model's current selection.
 */
@Composable
internal fun InboxInspectorContent(
    viewModel: InboxViewModel,
    callbacks: InboxHostCallbacks,
) {
    // All five flows are collected on every composition, including the overview-only state while
    // details are showing, so any of them changing recomposes this function.
    val detail by viewModel.selectionState.collectAsState()
    val selectedIds by viewModel.selectedIdsFlow.collectAsState()
    val target = detail
    val uiState by viewModel.uiState.collectAsState()
    // Until the playback flow emits, an empty InboxPlayback stands in, so at first no row appears
    // open or playing.
    val options by callbacks.playback.collectAsState(InboxPlayback())
    val busy by viewModel.checkingAllFlow.collectAsState()
    // When no row is selected, the overview shows instead, using the count of checked ids and the
    // check-all busy flag.
    if (target != null) {
        InboxDetailsPanel(
            model = target,
            actions = buildInboxCallbacks(viewModel, callbacks),
            playback = options,
            content = {
                viewModel.findEntry(target.row.id)?.let { entry ->
                    callbacks.alsoAvailableOn(entry)
                }
            },
        )
    } else {
        InboxOverview(uiState, selectedIds.size, busy, viewModel::checkAllFollows)
    }
}


/**
 * Shows feed counts, fixed help text and an optional check-all action when there is no single
 * selection.
 */
@Composable
fun InboxOverview(
    uiState: InboxScreenModel,
    checkedCount: Int,
    checking: Boolean = false,
    onCheckAll: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("inbox:overview"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InspectorIdentity(
            content = InspectorContent.Filter(
                AppIcons.musicNotes(),
                "Chorus feed",
                listOf(
                    InspectorStat("NEW", uiState.newCount.toString()),
                    InspectorStat("FOLLOWING", uiState.followingCount.toString()),
                    InspectorStat("KEPT", uiState.keptCount.toString()),
                ),
                null,
            ),
        )
        // The selection notice appears only when two or more rows are checked; a count of one or
        // zero shows nothing.
        if (checkedCount > 1) {
            TangleText(
                text = InboxStrings.selectionNotice(checkedCount),
                modifier = Modifier.padding(TangleDesignSystem.spacing.sectionSpacing),
                color = DesignColors.Dark.Primary.tone4,
            )
        }
        InspectorSection(title = "About") {
            TangleText("Chorus checks every site you follow and shows each album as a single line.")
            TangleText("Play streams the track right away; ListenNext starts at the top of the page without touching your library.")
            TangleText("AddToQueue appends to your current queue; Save + Show adds the album to your Library.")
            TangleText("Dismiss hides the album, or mutes the follow if its site changes too fast to keep up with.")
        }
        InspectorSection(title = "Get the most from your Chorus feed") {
            TangleText("Play albums from your Inbox: Play starts the track, ListenNext goes to the top of the page, AddToQueue appends, Save + Show adds to your Library.")
            TangleText("Filter by any tab: New, Kept, Dismissed, or Muted, or search by follow URL or album title.")
            TangleText("Sync picks up changes when you reopen the app, or when you tap Check all now.")
            TangleText("Retry Remove lets you try again if clearing missed.")
        }
        // Check all is offered only when the caller passes a handler and at least one follow
        // exists. The click handler also ignores taps while a check is running, on top of the
        // loading state it shows.
        if (onCheckAll != null && uiState.followingCount > 0) {
            InspectorListActions(
                "Actions",
                listOf(
                    listOf(
                        InspectorListAction(
                            label = "Check all now",
                            icon = AppIcons.arrowsClockwise(),
                            trailing = TangleListItemTrailing.None,
                            isLoading = checking,
                            testTag = "inbox:check-all",
                            onClick = { if (!checking) onCheckAll() },
                        ),
                    ),
                ),
            )
        }
    }
}

