package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TanglePopoverCheckboxItem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewCallbacks

/**
 * Combine lists: the lists picked here are kept in sync with the one that opened the dialog
 * ([CombineListsDialogData.triggeringListId]). The picker's sections are [MergeSuggestions]'s (the
 * lists that look like the same one, then one group per source), read from each list's track ids;
 * the tracks of the lists picked so far are counted below them. [onCommit] gets the opening list
 * and the picked ones, in the candidates' order.
 */
@Composable
fun CombineListsDialog(
    model: CombineListsDialogData,
    onDismiss: () -> Unit,
    onCommit: (List<CombineListCandidate>) -> Unit,
    onLoadCandidates: suspend (List<CombineListCandidate>) -> List<CombineListTrack>,
    combineSession: CombineReviewCallbacks? = null,
    onResolveTrackIdsForItems: suspend (List<CombineListCandidate>) -> Map<String, Set<Long>>,
) {
    var trackIds by remember(model) { mutableStateOf<Map<String, Set<Long>>?>(null) }
    LaunchedEffect(model) { trackIds = onResolveTrackIdsForItems(model.candidates) }
    var picked by remember(model) { mutableStateOf(emptySet<String>()) }
    val chosen = model.candidates.filter { it.id == model.triggeringListId || it.id in picked }
    var tracks by remember(model) { mutableStateOf(model.tracks) }
    LaunchedEffect(chosen) { tracks = onLoadCandidates(chosen) }
    val sections = remember(model, trackIds) { MergeSuggestions.buildSections(model.candidates, model.triggeringListId, trackIds, "", null) }
    val triggering = model.candidates.firstOrNull { it.id == model.triggeringListId }

    TangleDialog(
        header = TangleDialogHeader(title = "Combine lists", subtitle = "Keep “${triggering?.name.orEmpty()}” in sync with the lists you pick."),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("combine-lists-dialog"),
        width = TangleDialogWidth.Standard,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Combine ${chosen.size} lists",
            onPrimary = { onCommit(chosen) },
            primaryEnabled = chosen.size >= 2,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("combine-lists-confirm"),
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
        ) {
            sections.forEach { section ->
                TangleText(section.title, style = TangleDesignSystem.typography.caption, color = DesignColors.DarkPrimary.tone8)
                section.rows.forEach { row ->
                    val id = row.candidate.id
                    TanglePopoverCheckboxItem(
                        label = row.candidate.name,
                        checked = id in picked,
                        onCheckedChange = { picked = if (id in picked) picked - id else picked + id },
                        secondary = row.detail,
                        kind = row.candidate.source,
                        enabled = !row.candidate.isSelectionLocked,
                        testTag = "combine-lists-pick:$id",
                    )
                }
            }
            if (sections.isEmpty()) TangleText("No other lists to combine with.", style = TangleDesignSystem.typography.caption, color = DesignColors.DarkPrimary.tone8)
            TangleText("${tracks.size} tracks in the combined list", style = TangleDesignSystem.typography.caption, color = DesignColors.DarkPrimary.tone8)
        }
    }
}

/** The dialog's track artwork, as the compact pick and match-check sheets draw it. */
object CombineListsDialog {
    @Composable
    fun combineListTrackArtwork(item: ImageItem?, modifier: Modifier) = MergeSplitDialogTrackArtwork(item, modifier)
}

@Composable
fun combineListTrackArtwork(image: ImageItem?, modifier: Modifier) = MergeSplitDialogTrackArtwork(image, modifier)
