package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import com.velnoro.app.ui.shell.sidebar.SidebarController

// Helpers for the compact explore context bar's surface.
// They set UI state flags, forward user events, and compose the context bar
// and changes card slots.
private fun setSelectedOption(state: MutableState<CompactSelectRowUiModel?>, value: CompactSelectRowUiModel?) {
    state.value = value
}

private fun getAnimatedFloat(state: State<Float>): Float = state.value

private fun showContextBar(state: MutableState<Boolean>) {
    setToggle(state, true)
}

private fun showSortMenu(state: MutableState<Boolean>) {
    setFlag(state, true)
}

private fun emitPrimaryEvent(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.SelectTracks)
}

private fun emitSecondaryEvent(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.ShowDetails)
}

private fun showChangesCard(state: MutableState<Boolean>) {
    setFlag(state, true)
}

@Composable
private fun CompactContextBarSurfaceContent(
    contextBarLeading: (@Composable () -> Unit)?,
    model: CompactContextBarUiModel,
    onEvent: (ExploreAction) -> Unit,
    showChanges: MutableState<Boolean>,
    showView: Boolean,
) {
    // The leading slot replaces the sort bar only when showView is true and a slot is given;
    // otherwise the title bar is built from the model.
    if (showView && contextBarLeading != null) {
        contextBarLeading()
    } else {
        val primary = model.title
        val secondary = model.titleSuffix
        // The third SortBarWrapper argument is true whenever the model has a shared list, whatever
        // that list holds.
        val nextAll = model.sharedList != null
        SortBarWrapper(
            primary,
            secondary,
            nextAll,
            { onEvent(ExploreAction.ShowDetails) },
            { setFlag(showChanges, true) },
        )
    }
}

private fun emitSharingRowClick(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.SharedListRow(SharedListRowKind.Sharing))
}

private fun emitSyncAll(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.SyncAll)
}

private fun clearSortMenu(state: MutableState<CompactSelectRowUiModel?>) {
    setSelectedOption(state, null)
}

private fun onSortItemClicked(
    contextBar: ContextBarState?,
    selected: CompactSelectRowUiModel,
    sortMenuSelected: MutableState<CompactSelectRowUiModel?>,
    onSelect: String,
) {
    // The selection is cleared before the rename action is sent, so the sort menu closes even when
    // contextBar or its onSelect is null and nothing is sent.
    setSelectedOption(sortMenuSelected, null)
    // The rename carries the row's itemId and the typed text; selected is not reread from
    // sortMenuSelected, which is already null here.
    contextBar?.onSelect?.invoke(CompactSelectAction.RenameList(selected.itemId, onSelect))
}

private fun applySearchText(searchText: String?, sidebarController: SidebarController?) {
    // A null searchText returns before the controller is touched, so toggle never receives null; a
    // null controller also makes this a no-op.
    sidebarController?.toggle(searchText ?: return)
}

private fun setSelectedOptionState(selected: CompactSelectRowUiModel?, sortMenuSelected: MutableState<CompactSelectRowUiModel?>) {
    setSelectedOption(sortMenuSelected, selected)
}

private fun hideContextBar(state: MutableState<Boolean>) {
    setToggle(state, false)
}

private fun hideSortMenu(state: MutableState<Boolean>) {
    setFlag(state, false)
}

private fun emitPlaylistSelected(onEvent: (ExploreAction) -> Unit, selected: CompactSortOptionUiModel) {
    onEvent(ExploreAction.SortOptionSelected(selected.id))
}

private fun emitToggle(onEvent: (ExploreAction) -> Unit, nextAsc: Boolean) {
    onEvent(ExploreAction.SortDirectionSelected(nextAsc))
}

private fun emitFirstAction(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.SelectTracks)
}

private fun emitThirdAction(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.ShowDetails)
}

private fun emitSharingKind(onEvent: (ExploreAction) -> Unit, kind: SharedListRowKind) {
    onEvent(ExploreAction.SharedListRow(kind))
}

private fun emitSearchQuery(onEvent: (ExploreAction) -> Unit, query: String) {
    onEvent(ExploreAction.StoreDemoSelected(query))
}

private fun emitStoreDemoReset(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.StoreDemoReset)
}

private fun emitReviewChanges(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.ReviewChanges)
}

@Composable
private fun CompactChangesCardSlotContent(
    changesCard: ChangesCardContent?,
    compactLibraryActionOverride: LibraryActionHolder,
    modifier: Modifier,
    onEvent: (ExploreAction) -> Unit,
    visibilityScope: AnimatedVisibilityScope,
) {
    // Falls back to the holder's action, then to an empty visible card.
    val actionContent = changesCard ?: compactLibraryActionOverride.action ?: ChangesCardContent("", true)
    val cardText = actionContent.text
    val visible = actionContent.activity
    // The card is pinned to the top-start corner of whatever bounds the modifier gives.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        ChangesCard(
            text = cardText,
            isVisible = visible,
            onClick = { onEvent(ExploreAction.ReviewChanges) },
        )
    }
}

private fun applyRotation(angle: State<Float>, layerScope: GraphicsLayerScope) {
    // Reading the State here, inside a graphics layer block, ties the rotation to each new
    // animated value.
    layerScope.rotationZ = getAnimatedFloat(angle)
}

private fun noopWithLabel(label: String) {
}

private fun noop() {
}

/**
 * left always runs before right; if left throws, right never runs.
 */
private fun runBoth(left: () -> Unit, right: () -> Unit) {
    left()
    right()
}

private fun runBothInOrder(left: () -> Unit, right: () -> Unit) {
    left()
    right()
}

/**
 * first runs before the row kind is emitted, so any state it changes is already set when second is
 * called.
 */
private fun runAndEmit(first: () -> Unit, second: (SharedListRowKind) -> Unit, action: SharedListActionRowUiModel) {
    first()
    second(action.kind)
}

private fun emitResult(onClick: (String) -> Unit, result: CompactStoreDemoOption) {
    onClick(result.id)
}

/**
 * The label follows the direction the caller passes in, ascending or descending, not the option's
 * current state.
 */
private fun pickDirectionLabel(option: CompactSortOptionUiModel, ascending: Boolean): String = if (ascending) option.ascendingLabel else option.descendingLabel

/**
 * For example, true gives "compact-context-bar-sort-direction-asc" and false gives
 * "compact-context-bar-sort-direction-desc".
 */
private fun sortDirectionTag(ascending: Boolean): String = "compact-context-bar-sort-direction-${if (ascending) "asc" else "desc"}"

private fun emitItem(onSelect: (CompactSortOptionUiModel) -> Unit, item: CompactSortOptionUiModel) {
    onSelect(item)
}
