/*
 * Turns a tapped combine-review row into a TrackCombineHandler for the match-check sheet, and
 * builds the short presence cells shown for a track. resolveMatchRow finds the target list and the
 * track, then picks a cell: the platform match when the track is not on the target platform,
 * otherwise a presence cell. SyncResolveCallbacks only carries two callbacks.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchCellModel
import com.velnoro.trackmatch.ui.shell.combine.TrackMatchCellTone
import com.velnoro.p3.ui.shell.compact.combine.CombineCardAction
import com.velnoro.app.ui.shell.dialogs.CombineListTrack

class SyncResolveCallbacks(
    val onTurnOn: () -> Unit,
    val onExplain: () -> Unit,
)

/** Resolve the tapped row into its card model and its match cell. Returns null when the row's
 *  list or track can't be found. */
internal fun resolveMatchRow(
    key: CombineCardAction.OpenCheck,
    list: List<CombineListTrack>,
    actionItems: List<ActionListItem>,
    matching: CombineReviewMatching,
): TrackCombineHandler? {
    val actionItem = actionItems.firstOrNull { it.id == key.listId } ?: return null
    val index = list.withIndex()
        .firstOrNull { (_, item) -> item.key() == key.trackKey } ?: return null
    val listTrack = index.value
    val matchKey: MatchKey? = matching.findKey(listTrack, actionItem.sourceInstanceId)
    val presence = presenceOf(listTrack, actionItem)
    val platformCell = matching.findMatch(listTrack, actionItem.sourceInstanceId, SourceKindMapper.label(actionItem.source))
    var cell: TrackMatchCellModel?
    if (presence == CombineTrackPresence.NotOnPlatform) {
        cell = platformCell
    } else {
        cell = null
    }
    if (cell == null) {
        // True only when every action item's id is in the track's included lists; with three lists
        // and the track in two, it is false and the label names the source instead.
        val inEveryList = actionItems.all { it.id in listTrack.includedListIds }
        cell = presenceCell(presence, actionItem, inEveryList)
    }
    /**
     * The first list that already includes the track supplies the source label passed to the
     * handler; it is null when no list includes it.
     */
    val includingItem = actionItems.firstOrNull { it.id in listTrack.includedListIds }
    val includingSourceLabel = includingItem?.source?.let { SourceKindMapper.label(it) }
    return TrackCombineHandler(listTrack, actionItem, matchKey, cell, includingSourceLabel)
}

/** Short presence label and tone for a track's match cell. */
internal fun presenceCell(presence: CombineTrackPresence, target: ActionListItem, isOnlyList: Boolean): TrackMatchCellModel {
    val sourceLabel = SourceKindMapper.label(target.source)
    // Only InList uses the flag; every cell here has no actions, and only NotOnPlatform gets the
    // Missing tone.
    return when (presence) {
        CombineTrackPresence.InList -> TrackMatchCellModel(
            label = if (isOnlyList) "In every list" else "In your $sourceLabel list",
            tone = TrackMatchCellTone.Found,
            actions = emptyList(),
            note = "This track is already in these lists. Combining keeps it as it is.",
        )

        CombineTrackPresence.WillBeAdded -> TrackMatchCellModel(
            label = "Will be added",
            tone = TrackMatchCellTone.Found,
            actions = emptyList(),
            note = "It's already on $sourceLabel, so combining adds it to this list.",
        )

        CombineTrackPresence.NotOnPlatform -> TrackMatchCellModel(
            label = "Not on $sourceLabel",
            tone = TrackMatchCellTone.Missing,
            actions = emptyList(),
            note = "It isn't on $sourceLabel, so combining can't add it to this list.",
        )
    }
}
