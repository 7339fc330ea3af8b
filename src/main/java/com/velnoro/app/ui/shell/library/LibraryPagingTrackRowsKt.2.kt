package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntOffset
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistReorderEligibility
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel

// Library track list helpers: append-state rows, list item building and small callback
// and effect helpers used by the library table.

@Composable
private fun renderAppendLoading(
  isCompact: Boolean,
  scrollState: ScrollState,
  tracks: List<Any>,
  scope: LazyItemScope,
) {
    // Outside compact mode the box scrolls horizontally with the shared scrollState, so this
    // placeholder row scrolls with the table columns. Compact mode adds no scroll.
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .then(if (isCompact) Modifier else Modifier.horizontalScroll(scrollState)),
    ) {
        // The rows are built inside the LazyItemScope of the item that called this, so item-scoped
        // modifiers used by the loading rows apply to that single item.
        scope.apply {
if (isCompact) {
            // Both branches draw five placeholder rows.
            LibraryLoadingRows(rowCount = 5)
        } else {
            CompactLibraryLoadingRows(
                rowTracks = tracks,
                rowCount = 5,
            )
          }
        }
    }
}

@Composable
private fun renderAppendError(
  isCompact: Boolean,
  scrollState: ScrollState,
  items: LazyPagingItems<Any>,
  scope: LazyItemScope,
) {
    // This uses the same horizontal-scroll rule as the loading row, so the error row lines up with
    // the scrolled table columns.
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .then(if (isCompact) Modifier else Modifier.horizontalScroll(scrollState)),
    ) {
        scope.apply {
        // The retry reference is remembered per LazyPagingItems instance, so the error row gets a
        // stable callback across recompositions and a new one only when the paging items object
        // changes.
        val retry = remember(items) { items::retry }
        LibraryTableErrorRow(onRetry = retry)
      }
    }
}

private fun LazyListScope.addZeroStateItems(
  prelude: LazyListScope.() -> Unit,
  zeroState: LibraryTableZeroState?,
  rows: TrackPartition,
  suppressPaging: Boolean,
  items: LazyPagingItems<Any>,
  population: LibraryTablePopulation,
  tracks: List<Any>,
  isCompact: Boolean,
  scrollState: ScrollState,
  noResultsContent: (@Composable () -> Unit)?,
  emptyContent: (@Composable () -> Unit)?,
  title: String,
  subtitle: String?,
  selectedKeys: Set<Any>,
  expandedKeys: Set<Any>,
  arrivedKeys: Set<Any>,
  onEdit: (Any) -> Unit,
  onDelete: (Any, String, String?, String?, String?) -> Unit,
  showToast: (String?, String?, Any?, String?) -> Unit,
  modifier: Modifier,
  rowKeys: RowKeyIndex,
  labelState: State<Int>,
  tag: Tag,
  showTags: Boolean,
  pendingKeys: Set<Any>,
  keyPair: Pair<String, String>,
  scope: TrackScope,
  tagMap: Map<Any, Set<String>>,
  showMenu: Boolean,
  visibilityScope: TrackVisibilityScope,
  eligibility: PlaylistReorderEligibility,
  stateSlot: State<FocusAnchor?>,
  headerTitle: String?,
  placement: PlaylistReorderDropRegistry.Placement,
  requester: FocusRequester,
  pinnedId: Long?,
  pinnedList: List<Any>,
  flag1: Boolean,
  flag2: Boolean,
  flag3: Boolean,
  flag4: Boolean,
  flag5: Boolean,
  accept: (Any) -> Boolean,
  state4: State<(String, String, String, String) -> Unit>,
  state5: State<(String, String, String, String, String) -> Unit>,
  state6: State<(Double, Double, Double, String, String) -> Unit>,
  showToast2: (String?, String?, Any?, String?) -> Unit,
  showToast3: (String?, String?, Any?, String?) -> Unit,
  action8: (String, String, String, String) -> Unit,
  assignBatch: (String, String, String, String) -> Unit,
  rowAction: (String, String, String, String, String) -> Unit,
  pairAction: (String, String) -> Unit,
  secondPairAction: (String, String) -> Unit,
  trailingAction: (String, String, String, String, String) -> Unit,
  secondTrailingAction: (String, String, String, String, String) -> Unit,
  state10: State<(String, String, String, String) -> Unit>,
  state11: State<(String, String, String, String, String) -> Unit>,
  state12: State<(String, String, String, String) -> Unit>,
  state13: State<(String, String, String, String) -> Unit>,
  state14: State<(String, String, String, String) -> Unit>,
  state15: State<(String, String, String, String) -> Unit>,
) {
    // The prelude runs first in every branch, so its items always come before the zero-state item
    // or the track rows.
    prelude.invoke(this)
    // A null zeroState means there is content to show. Every non-null state emits exactly one
    // full-width item in place of all track rows, and the paging snapshot is not read for rows.
    when (zeroState) {
        null -> {
            val keys = rows.keys()
            val labelMap = rows.labelMap()
            val sections = rows.sections()
            // Each partitioned row is keyed through itemKeyAt, so a row keeps its item state when
            // the partition reorders.
            items(keys.size, key = { index -> itemKeyAt(keys, index) }) { index ->
                renderTrackRow(
                    keys,
                    labelMap,
                    selectedKeys,
                    expandedKeys,
                    isCompact,
                    scrollState,
                    tracks,
                    arrivedKeys,
                    rows,
                    sections,
                    onEdit,
                    onDelete,
                    showToast,
                    modifier,
                    this,
                    index,
                )
            }
            // When suppressPaging is set, the paged rows and the append-state row are both left
            // out, so only the prelude and the partitioned rows from TrackPartition are emitted.
            if (suppressPaging) return
            // Paged rows are keyed by resolveLabelText on rowKeys and labelState rather than by
            // index. Their keys need to differ from the partitioned keys and the fixed string keys
            // used here, or LazyColumn will fail on duplicate keys.
            items(
                items.itemCount,
                key = { index -> resolveLabelText(rowKeys, labelState, index) },
            ) { index ->
                trackRowContent(
                    items,
                    rowKeys,
                    tag,
                    showTags,
                    isCompact,
                    scrollState,
                    tracks,
                    arrivedKeys,
                    pendingKeys,
                    keyPair,
                    selectedKeys,
                    scope,
                    tagMap,
                    showMenu,
                    visibilityScope,
                    eligibility,
                    stateSlot,
                    headerTitle,
                    placement,
                    requester,
                    pinnedId,
                    pinnedList,
                    flag1,
                    flag2,
                    flag3,
                    flag4,
                    flag5,
                    accept,
                    state4,
                    state5,
                    state6,
                    showToast2,
                    showToast3,
                    action8,
                    assignBatch,
                    rowAction,
                    pairAction,
                    secondPairAction,
                    onEdit,
                    trailingAction,
                    secondTrailingAction,
                    state10,
                    state11,
                    state12,
                    state13,
                    state14,
                    state15,
                    this,
                    index,
                )
            }
            // The append-state row goes after every paged row, so it sits at the end of the list.
            // Only Loading and Error add an item; NotLoading adds nothing, so a finished list has
            // no trailing row.
            when (items.loadState.append) {
                    is LoadState.Loading ->
                        item(key = "append-loading") {
                            renderAppendLoading(isCompact, scrollState, tracks, this)
                        }
                    is LoadState.Error ->
                        item(key = "append-error") {
                            renderAppendError(isCompact, scrollState, items, this)
                        }
                    else -> Unit
                }
        }
        // The zero states are keyed by fixed strings, so changing from one state to another
        // replaces the item and does not reuse its state.
        LibraryTableZeroState.Loading ->
            item(key = "library-zero-loading") {
                trackColumnContent(population, tracks, isCompact, this)
            }
        LibraryTableZeroState.Error ->
            item(key = "library-zero-error") {
                paginatedRowContainer(isCompact, scrollState, items, this)
            }
        LibraryTableZeroState.NoResults ->
            item(key = "library-zero-no-results") {
                renderTrackRowOrNoResults(noResultsContent, this)
            }
        LibraryTableZeroState.EmptyList ->
            item(key = "library-zero-empty") {
                renderEmptyListOrContent(emptyContent, title, subtitle, this)
            }
    }
}

/**
 * The model's stableTrackId is passed, not its rowKey, so the action gets the track identity that
 * stays the same across rows.
 */
private fun invokeItemAction(
  action: (stableId: String, tagIndex: Int, selected: Boolean, toggle: Boolean, selection: List<Any>) -> Unit,
  position: PendingCaptureListItemUiModel,
  tagIndex: Int,
  selection: List<Any>,
  selected: Boolean,
  toggle: Boolean,
): Unit = action(position.stableTrackId, tagIndex, selected, toggle, selection)

private fun invokeItemOffsetAction(
  action: (item: PendingCaptureListItemUiModel, row: Int, offset: IntOffset, selection: List<Any>) -> Unit,
  item: PendingCaptureListItemUiModel,
  row: Int,
  selection: List<Any>,
  offset: IntOffset,
): Unit = action(item, row, offset, selection)

/**
 * The rowKey is passed here, which identifies the list row and not the track.
 */
private fun invokeWithItemKey(action: (rowKey: String) -> Unit, item: PendingCaptureListItemUiModel): Unit = action(item.rowKey)

/**
 * The returned result disposes through PinnedHandleDisposer, which holds the given state. The
 * effect scope parameter is not used.
 */
private fun rememberStateEffect(state: MutableState<Any?>, scope: DisposableEffectScope): DisposableEffectResult =
  PinnedHandleDisposer(state)

/**
 * These checks read both State values when they are called, not when they are created, so they
 * always use the latest predicate and eligibility.
 */
private fun checkDropAccepted(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

private fun checkDragAccepted(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

private fun checkDropTarget(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

private fun checkDragTarget(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

/**
 * This is the placement-only form of the check and takes no pending-capture list.
 */
private fun checkPlacementAccepted(
  state: State<(Any?, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures)

/**
 * The result is tied to the given string, so disposing the effect undoes the drop registration
 * made for that value.
 */
private fun rememberTitleEffect(values: String, scope: DisposableEffectScope): DisposableEffectResult =
  PlaylistDropUnregisterEffect(values)

/**
 * This works like the title effect, but disposal goes through SecondaryDropUnregisterEffect.
 */
private fun rememberSubtitleEffect(values: String, scope: DisposableEffectScope): DisposableEffectResult =
  SecondaryDropUnregisterEffect(values)
