package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.shell.compact.combine.CombineCardAction
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchInline

/**
 * The wide review of a combined list: each of [matches] with, for each list of [listIds], where it
 * stands there (in the list, to be added, or the match the search found), whose actions use or
 * reject a match, or search for another.
 */
@Composable
fun CombineSuggestionDetail(
    suggestion: CombineSuggestion,
    listIds: Set<String>,
    onQueryChange: (String) -> Unit,
    matches: List<CombineListTrack>,
    isLoading: Boolean,
    onAcceptAll: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    matching: CombineReviewMatching,
    expanded: Boolean,
) {
    val lists = suggestion.lists.filter { it.id in listIds }
    val spacing = TangleDesignSystem.spacing
    LazyColumn(Modifier.fillMaxSize().testTag("combine-suggestion-detail"), verticalArrangement = Arrangement.spacedBy(spacing.space8)) {
        if (isLoading) item { TangleText("Loading tracks…") }
        items(matches) { track ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(spacing.space12), Alignment.CenterVertically) {
                TangleText("${track.title} · ${track.artist}", Modifier.weight(1f), maxLines = 1)
                lists.forEach { list ->
                    val row = resolveMatchRow(CombineCardAction.OpenCheck(track.key(), list.id), matches, suggestion.lists, matching)
                    if (row != null) {
                        TrackMatchInline(row.combineOptions, SourceKindMapper.label(list.source), { action, found -> row.dispatchAction(action, matching, found) })
                    }
                }
            }
        }
    }
}
