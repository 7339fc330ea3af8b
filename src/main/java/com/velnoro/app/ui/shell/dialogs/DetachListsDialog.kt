/*
 * Shows a confirmation dialog for detaching lists from a combined group, checks its input data,
 * and decides which lists are passed to onDetach. DetachListsDialog derives all scenario-dependent
 * values, including the selection, the remaining lists and the labels, and hands them to
 * DetachListsBody. That body picks a compact layout with radio cards, or a wider layout with
 * outcome options and chip sections. The stopAll flag is the only remembered state; it lives in
 * DetachListsDialog, and the body changes it only through onStopAllChange. Both layouts reuse the
 * same two outcome test tags.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTag
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagSize
import com.velnoro.p3.ui.designsystem.components.TangleCollectionTagStatus
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputGroup
import com.velnoro.p3.ui.designsystem.components.TangleInputOption
import com.velnoro.p3.ui.designsystem.components.TangleInputOptionType
import com.velnoro.p3.ui.designsystem.components.TangleInputSize
import com.velnoro.p3.ui.designsystem.components.TangleRadioCard
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.p3.ui.designsystem.tokens.DarkThemePalette
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals.chromeLocal

/**
 * Fails at composition with IllegalArgumentException when the data breaks any scenario rule below.
 * Otherwise it recomposes with a new selection each time stopAll flips.
 */
@Composable
fun DetachListsDialog(
    data: DetachListsDialogData,
    onDismiss: () -> Unit,
    onDetach: (List<DetachList>) -> Unit,
) {
    val initiatingListId = data.initiatingListId
    // A null initiatingListId yields a null initiatingList without any lookup. A non-null id that
    // matches no list in data.lists throws instead.
    val initiatingList = initiatingListId?.let { id ->
        data.lists.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Detach dialog initiating list must belong to the combined group.")
    }
    // Group with two lists passes without an initiating list. IndividualTwo with three lists fails
    // the size check two lines down, and IndividualMultiple with two lists fails the check after
    // it.
    require(data.lists.size >= 2) { "Detach requires at least two combined lists." }
    require(data.scenario == DetachDialogScenario.Group || initiatingList != null) { "Individual Detach scenarios require an initiating list." }
    require(data.scenario != DetachDialogScenario.IndividualTwo || data.lists.size == 2) { "IndividualTwo requires exactly two lists." }
    require(data.scenario != DetachDialogScenario.IndividualMultiple || data.lists.size > 2) { "IndividualMultiple requires three or more lists." }
    // Keying remember on data resets the choice to "detach only this one" whenever new dialog data
    // arrives.
    var stopAll by remember(data) { mutableStateOf(false) }
    val hasMultipleIndividualLists = data.scenario == DetachDialogScenario.IndividualMultiple
    // Group and IndividualTwo always select every list. IndividualMultiple selects every list only
    // when stopAll is set. The remaining case selects just the initiating list, which the earlier
    // require guarantees is non-null.
    val selectedLists = when {
        data.scenario == DetachDialogScenario.Group -> data.lists
        data.scenario == DetachDialogScenario.IndividualTwo -> data.lists
        stopAll -> data.lists
        else -> listOf(requireNotNull(initiatingList))
    }
    // Lists that stay combined with each other after detaching only the initiating list.
    val remainingLists = if (hasMultipleIndividualLists && !stopAll) data.lists.filter { it.id != initiatingList!!.id } else emptyList()
    val listType = initiatingList?.type
    // The label is null only when there is no initiating list. In that case the heading and
    // subtitle fall back to the plural wording.
    val singularLabel = when (listType) { CombineListType.Playlist -> "playlist"; CombineListType.Tag -> "tag"; null -> null }
    val heading = singularLabel?.let { "Detach $it" } ?: "Detach lists"
    val subtitle = singularLabel?.let { "This $it will keep the combined tracks it has now. Future changes will no longer be shared." } ?: "These lists will keep the combined tracks they have now. Future changes will no longer be shared."
    val isCompact = chromeLocal.current == ShellChrome.Compact
    val confirmLabel = when {
        isCompact -> "Detach"
        // This branch has a non-null singularLabel, because IndividualMultiple requires an
        // initiating list. For example, three lists with stopAll set on a non-compact chrome give
        // "Detach 3 lists".
        hasMultipleIndividualLists && !stopAll -> "Detach $singularLabel"
        else -> "Detach ${data.lists.size} lists"
    }

    TangleDialog(
        header = TangleDialogHeader(title = heading, subtitle = subtitle),
        onDismiss = onDismiss,
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = confirmLabel,
            onPrimary = { onDetach(selectedLists) },
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("detach-lists-confirm"),
        ),
    ) {
        // This trailing lambda is the only writer of stopAll.
        DetachListsBody(isCompact, singularLabel, data, hasMultipleIndividualLists, stopAll, selectedLists, remainingLists) { stopAll = it }
    }
}

/**
 * Chooses the layout from isCompact. Both branches report the user's outcome choice through
 * onStopAllChange.
 */
@Composable
private fun DetachListsBody(
    isCompact: Boolean,
    singularLabel: String?,
    data: DetachListsDialogData,
    hasMultipleIndividualLists: Boolean,
    stopAll: Boolean,
    selectedLists: List<DetachList>,
    remainingLists: List<DetachList>,
    onStopAllChange: (Boolean) -> Unit,
) {
    if (isCompact) {
        // The compact layout receives every list and never shows selectedLists or remainingLists
        // separately.
        CompactDetachBody(singularLabel, data.lists, hasMultipleIndividualLists, stopAll) { onStopAllChange(it) }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = TangleDesignSystem.spacing.medium),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.xl),
            horizontalAlignment = Alignment.Start,
        ) {
            // requireNotNull holds here because hasMultipleIndividualLists implies an initiating
            // list, and so a label. The count passed is the total list count, not the selection
            // size.
            if (hasMultipleIndividualLists) DetachOutcomeSection(requireNotNull(singularLabel), data.lists.size, stopAll) { onStopAllChange(it) }
            DetachListSection("Will stop syncing", selectedLists)
            // This section is omitted when stopAll is on or the scenario is not
            // IndividualMultiple.
            if (remainingLists.isNotEmpty()) DetachListSection("Will keep syncing", remainingLists)
        }
    }
}

/** Compact: optional vertical radio cards, then a single "Combined lists" section. */
@Composable
private fun CompactDetachBody(singularLabel: String?, lists: List<DetachList>, hasMultipleIndividualLists: Boolean, stopAll: Boolean, onStopAllChange: (Boolean) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.large), horizontalAlignment = Alignment.Start) {
        // The radio cards appear only for IndividualMultiple. The null check on singularLabel also
        // lets the label strings use a non-null value.
        if (hasMultipleIndividualLists && singularLabel != null) {
            Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small), horizontalAlignment = Alignment.Start) {
                TangleRadioCard(
                    label = "Detach only this $singularLabel",
                    selected = !stopAll,
                    onClick = { onStopAllChange(false) },
                    description = "The other lists will continue syncing with each other.",
                    tag = "detach-lists-outcome-single",
                )
                // Uses the total count of combined lists, for example "Detach all 4".
                TangleRadioCard(
                    label = "Detach all ${lists.size}",
                    selected = stopAll,
                    onClick = { onStopAllChange(true) },
                    description = "All lists will keep their current tracks and sync independently from now on.",
                    tag = "detach-lists-outcome-all",
                )
            }
        }
        // Lists every combined list, whichever outcome is selected.
        SectionColumn(title = "Combined lists") {
            CombinedListsColumn(lists)
        }
    }
}

/**
 * Shared wrapper that draws a label-style title above arbitrary content, with small spacing
 * between them.
 */
@Composable
private fun SectionColumn(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small), horizontalAlignment = Alignment.Start) {
        TangleText(text = title, style = TangleDesignSystem.typography.label, color = DarkThemePalette.dark.neutral.subtle)
        content()
    }
}

@Composable
private fun DetachListSection(title: String, lists: List<DetachList>) {
    SectionColumn(title = title) { DetachListFlowRow(lists) }
}

/**
 * Wraps the two outcome radio options under a "Selected lists" title. selectedCount only feeds the
 * "all" label.
 */
@Composable
private fun DetachOutcomeSection(singularLabel: String, selectedCount: Int, stopAll: Boolean, onStopAllChange: (Boolean) -> Unit) {
    SectionColumn("Selected lists") { DetachOutcomeContent(singularLabel, stopAll, onStopAllChange, selectedCount) }
}

@Composable
private fun DetachOutcomeContent(singularLabel: String, stopAll: Boolean, onStopAllChange: (Boolean) -> Unit, selectedCount: Int) {
    TangleInputGroup { DetachOutcomeOptions(singularLabel, stopAll, onStopAllChange, selectedCount) }
}

/**
 * As a ColumnScope extension, it can be called only where a ColumnScope receiver is in scope, such
 * as the TangleInputGroup content lambda.
 */
@Composable
private fun ColumnScope.DetachOutcomeOptions(singularLabel: String, stopAll: Boolean, onStopAllChange: (Boolean) -> Unit, selectedCount: Int) {
    // The positional arguments are the option type, label, selected state and click handler. The
    // single-list option is selected while stopAll is false.
    TangleInputOption(
        TangleInputOptionType.Radio,
        "Detach this $singularLabel only",
        !stopAll,
        { onStopAllChange(false) },
        description = "The other lists will continue syncing with each other.",
        size = TangleInputSize.Small,
        fillWidth = true,
        testTag = "detach-lists-outcome-single",
    )
    // Exactly one of the two options is selected at any time, since they read opposite values of
    // stopAll.
    TangleInputOption(
        TangleInputOptionType.Radio,
        "Stop syncing all $selectedCount lists",
        stopAll,
        { onStopAllChange(true) },
        description = "All lists will keep their current tracks and sync independently from now on.",
        size = TangleInputSize.Small,
        fillWidth = true,
        testTag = "detach-lists-outcome-all",
    )
}

/**
 * Each row is at least 48dp tall. Long names are cut to one line with an ellipsis, so rows keep a
 * steady height.
 */
@Composable
private fun CombinedListsColumn(lists: List<DetachList>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        lists.forEach { list ->
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TangleSourceIcon(kind = list.source, modifier = Modifier.size(20.dp))
                TangleText(text = list.name, style = TangleDesignSystem.typography.body, color = DarkThemePalette.dark.neutral.strong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * FlowRow wraps the chips onto new lines when they exceed the available width, with small gaps on
 * both axes.
 */
@Composable
private fun DetachListFlowRow(lists: List<DetachList>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small)) {
        DetachListChips(lists)
    }
}

/**
 * Draws one medium tag per list, in the order given, each carrying its source icon and name.
 */
@Composable
private fun FlowRowScope.DetachListChips(lists: List<DetachList>) {
    lists.forEach { list ->
        TangleCollectionTag(
            label = list.name,
            source = list.source,
            size = TangleCollectionTagSize.Medium,
            status = TangleCollectionTagStatus.Normal,
        )
    }
}
