/*
 * Builds the library table's lazy-list content: pending-capture rows with expandable child rows,
 * then paged track rows, then an append loading or error footer, or else a single zero-state item.
 * addZeroStateItems drives it. It runs the prelude, then branches on the zero state; only the null
 * branch emits real rows, through renderTrackRow for pending parents and LibraryTrackListItem for
 * paged entries. The other helpers read State values at call time, cast stored drop predicates
 * back to function types, reorder callback arguments, or apply an alpha while drawing or in a
 * graphics layer.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.ui.table.LibraryColumn
import com.velnoro.p3.ui.shell.library.CaptureTableRow
import com.velnoro.p3.ui.shell.library.LibraryExpandedChildRows
import com.velnoro.player.ui.components.PagingKeys
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.SourceLocation
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.ui.designsystem.components.SourceBadge
import com.velnoro.playlist.ui.dnd.DragState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import androidx.paging.compose.LazyPagingItems
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.toSourceKey
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntOffset
import androidx.paging.LoadState
import com.velnoro.p3.domain.core.Tag
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistReorderEligibility
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

@Composable
private fun LazyItemScope.renderTrackRowOrNoResults(
    createSummary: (@Composable () -> Unit)?
) {
    // fillParentMaxHeight sizes the item to the lazy list's viewport height, so the summary fills
    // the visible area instead of shrinking to its content; it exists only on LazyItemScope, which
    // is why this is an extension on that scope.
    val modifier = Modifier.fillMaxWidth().fillParentMaxHeight()

    // A caller-supplied summary takes precedence and is pinned to the top-start corner of the
    // full-height box; with null, a fixed "No results" message row with a fixed key is shown
    // instead.
    if (createSummary != null) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            createSummary()
        }
    } else {
        LibraryTableMessageRow(
            text = "No results",
            key = "library-no-results-row",
        )
    }
}

@Composable
private fun LazyItemScope.renderEmptyListOrContent(
    createSummary: (@Composable () -> Unit)?,
    emptyMessage: String,
    emptyDetail: String,
) {
    // Unlike the no-results path, custom content is called directly without a full-height box, so
    // it keeps its own size; with null, the caller's message and detail fill a standard message
    // row.
    if (createSummary != null) {
        createSummary()
    } else {
        LibraryTableMessageRow(
            text = emptyMessage,
            key = "library-empty-list-row",
            description = emptyDetail,
        )
    }
}

/**
 * Supplies the lazy-list key for a pending row; the list only asks for indices below the count it
 * was given, so i stays within the list.
 */
private fun itemKeyAt(list: List<PendingCaptureListItemUiModel>, i: Int): Any = list[i].rowKey

/**
 * Renders child capture rows one after another inside the parent's Column, so they are not
 * separate lazy items and scroll and animate with their parent. Each row is selected when its
 * stableTrackId is in selectedTrackIds, and its position comes from
 * trackPartition.indexOfSnapshot. The expanded argument to createTrackRow is always false, so a
 * child never reports itself as expanded.
 */
@Composable
private fun ColumnScope.renderPendingCaptureRows(
    pendingRows: List<PendingCaptureListItemUiModel>,
    leadingControls: List<LibraryColumn>,
    selectedTrackIds: Set<Long>,
    trackPartition: TrackPartition,
    allTracks: List<Long>,
    KeyedDropAllowed: (String) -> Unit,
    diagnosticsOnClick: (Long, Int, Boolean, Boolean, List<Long>) -> Unit,
    function: (PendingCaptureListItemUiModel, Int, IntOffset, List<Long>) -> Unit,
    modifier: Modifier,
) {
    for (row in pendingRows) {
        CaptureTableRow(
            row = row,
            columns = leadingControls,
            selected = selectedTrackIds.contains(row.stableTrackId),
            options = createTrackRow(
                row,
                trackPartition.indexOfSnapshot(row.stableTrackId),
                allTracks,
                false,
                KeyedDropAllowed,
                diagnosticsOnClick,
                function,
            ),
            modifier = modifier.testTag("library-pending-capture-row"),
        )
    }
}

/**
 * Renders the top-level pending row at index i, followed by its children. Children are looked up
 * by pendingCaptureId, while the expanded state is keyed by rowKey. Both lookups run on every
 * recomposition of the item, so changes to the maps or sets show up without re-keying the lazy
 * list.
 */
@Composable
private fun LazyItemScope.renderTrackRow(
    rows: List<PendingCaptureListItemUiModel>,
    map: Map<String, List<PendingCaptureListItemUiModel>>,
    expandedKeys: Set<String>,
    arrivedKeys: Set<String>,
    enabled: Boolean,
    state: ScrollState,
    leadingControls: List<LibraryColumn>,
    selectedTrackIds: Set<Long>,
    trackPartition: TrackPartition,
    allTracks: List<Long>,
    KeyedDropAllowed: (String) -> Unit,
    diagnosticsOnClick: (Long, Int, Boolean, Boolean, List<Long>) -> Unit,
    function: (PendingCaptureListItemUiModel, Int, IntOffset, List<Long>) -> Unit,
    modifier: Modifier,
    i: Int,
) {
    val item = rows[i]
    // A parent with no entry in the map gets an empty list, which later keeps the child section
    // collapsed.
    val childRows = map[item.pendingCaptureId] ?: emptyList()
    val expanded = expandedKeys.contains(item.rowKey)

    // fadeInSpec = null turns off animateItem's default appearance fade, so captureArrivalFade is
    // the only fade-in and applies only to rows whose key is in arrivedKeys; placement and
    // fade-out animations still apply. Horizontal scrolling is added only when enabled is false.
    // Every row is given the same ScrollState, so they all scroll sideways together.
    val rowModifier = Modifier.animateItem(fadeInSpec = null).captureArrivalFade(arrivedKeys.contains(item.rowKey))
        .fillMaxWidth()
        .then(if (enabled) Modifier else Modifier.horizontalScroll(state))

    Column(
        modifier = rowModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CaptureTableRow(
            row = item,
            columns = leadingControls,
            selected = selectedTrackIds.contains(item.stableTrackId),
            options = createTrackRow(
                item,
                trackPartition.indexOfSnapshot(item.stableTrackId),
                allTracks,
                expanded,
                KeyedDropAllowed,
                diagnosticsOnClick,
                function,
            ),
            modifier = modifier.testTag("library-pending-capture-row"),
        )
        // The child section opens only when the row is expanded and has at least one child; an
        // expanded parent with no children looks collapsed.
        LibraryExpandedChildRows(
            parentId = item.stableTrackId,
            expanded = expanded && childRows.isNotEmpty(),
        ) {
            // The same callbacks and modifier as the parent are passed down, so child rows report
            // clicks through the same handlers.
            renderPendingCaptureRows(
                pendingRows = childRows,
                leadingControls = leadingControls,
                selectedTrackIds = selectedTrackIds,
                trackPartition = trackPartition,
                allTracks = allTracks,
                KeyedDropAllowed = KeyedDropAllowed,
                diagnosticsOnClick = diagnosticsOnClick,
                function = function,
                modifier = modifier,
            )
        }
    }
}

// Prefers the explicit key index, falling back to the current paging snapshot.
private fun resolveLabelText(rowKeyIndex: RowKeyIndex?, state: State<PagingKeys>, i: Int): Any {
    return rowKeyIndex?.getKey(i) ?: state.value.getKeyAt(i)
}

/**
 * Returns the rowKey of the snapshot row at i, or null when getSnapshotRowAt yields no row.
 */
internal fun pagedItemText(items: LazyPagingItems<LibraryItem>, rowKeyIndex: RowKeyIndex?, i: Int): String? {
    return getSnapshotRowAt(items, i, rowKeyIndex)?.rowKey
}

/**
 * Reading state.value here during composition subscribes the caller, so a change to the bounds
 * triggers recomposition.
 */
internal fun readVisibleBounds(state: State<Rect?>): Rect? = state.value

/**
 * Maps every row from getAllRows to a UI model in the same order. Badges are looked up by track
 * id, and a missing id gives an empty list. enabled becomes showHiddenCoverage. The evidence
 * source comes from trackScope, and the evidence is the row's playlistRow position entry, which is
 * null when the row has no playlistRow.
 */
internal fun buildTrackItems(
    items: LazyPagingItems<LibraryItem>,
    rowKeyIndex: RowKeyIndex?,
    state: State<Map<Long, List<CaptureProvenanceBadge>>>,
    enabled: Boolean,
    scope: TrackVisibilityScope,
    trackScope: TrackScope,
): List<LibraryTrackRowModel> {
    return getAllRows(items, rowKeyIndex).map { row ->
        TrackListHelpers.buildTrackUiModel(
            track = row.track,
            rowKey = row.rowKey,
            orderRank = row.orderRank,
            playlistDragItem = row.playlistDragItem,
            captureBadges = state.value[row.track.id] ?: emptyList(),
            showHiddenCoverage = enabled,
            visibilityScope = scope,
            addedEvidenceSource = trackScope.toSourceKey(),
            addedEvidence = row.playlistRow?.positionEntry,
        )
    }
}

internal fun readSelectedKeys(state: State<Set<Long>>): Set<Long> = state.value

internal fun readPendingKeys(state: State<Set<PlaylistItemKey>>): Set<PlaylistItemKey> = state.value

/**
 * The predicate is stored as Any and cast to the three-argument function type before it is
 * invoked, so the state must hold a function of exactly that shape or the cast throws.
 */
internal fun canDropWithTargets(
    state: State<Any>,
    row: LibraryTrackRowModel,
    list: List<Any>,
    placement: PlaylistReorderDropRegistry.Placement,
): Boolean = (state.value as (LibraryTrackRowModel, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean).invoke(row, list, placement)

/**
 * Same body as canDropWithTargets: it casts the stored predicate to the same three-argument type
 * and invokes it with row, list and placement.
 */
internal fun canDropWithPlacement(
    state: State<Any>,
    row: LibraryTrackRowModel,
    list: List<Any>,
    placement: PlaylistReorderDropRegistry.Placement,
): Boolean = (state.value as (LibraryTrackRowModel, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean).invoke(row, list, placement)

/**
 * Two-argument variant that checks the row against the placement alone, with no list of dragged
 * items.
 */
internal fun canDropOnPlacement(
    state: State<Any>,
    row: LibraryTrackRowModel,
    placement: PlaylistReorderDropRegistry.Placement,
): Boolean = (state.value as (LibraryTrackRowModel, PlaylistReorderDropRegistry.Placement) -> Boolean).invoke(row, placement)

/**
 * Casts the stored value to a predicate over a key, an id list and an id-to-string map, then
 * invokes it with those arguments.
 */
internal fun isKeyedDropAllowed(
    state: State<Any>,
    key: String,
    list: List<Long>,
    map: Map<Long, String>,
): Boolean = (state.value as (String, List<Long>, Map<Long, String>) -> Boolean).invoke(key, list, map)

// Library track list helpers: append-state rows, list item building and small callback
// and effect helpers used by the library table.

@Composable
private fun renderAppendLoading(
  isCompact: Boolean,
  scrollState: ScrollState,
  tracks: List<LibraryColumn>,
  scope: LazyItemScope,
) {
    // In the wide layout the footer scrolls horizontally with the shared ScrollState, so its
    // placeholder columns line up with the rows above; the compact layout skips scrolling. Both
    // layouts show five placeholder rows.
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .then(if (isCompact) Modifier else Modifier.horizontalScroll(scrollState)),
    ) {
        // apply makes the passed LazyItemScope the receiver, so loading composables that need that
        // scope can be called here.
        scope.apply {
if (isCompact) {
            CompactLibraryLoadingRows(rowCount = 5)
        } else {
            LibraryLoadingRows(
                columns = tracks,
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
  items: LazyPagingItems<LibraryItem>,
  scope: LazyItemScope,
) {
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .then(if (isCompact) Modifier else Modifier.horizontalScroll(scrollState)),
    ) {
        scope.apply {
        // The retry reference is remembered per paging-items instance, so LibraryTableErrorRow
        // receives the same lambda across recompositions and only gets a new one when the items
        // object changes.
        val retry = remember(items) { items::retry }
        LibraryTableErrorRow(onRetry = retry)
      }
    }
}

/**
 * Emits the whole table body into a LazyListScope. The prelude goes first, then exactly one branch
 * by zero state: null gives real rows, and every other value gives a single fixed-key item. Most
 * parameters are passed straight through to renderTrackRow or LibraryTrackListItem.
 */
internal fun LazyListScope.addZeroStateItems(
  prelude: LazyListScope.() -> Unit,
  zeroState: LibraryTableZeroState?,
  rows: TrackPartition,
  suppressPaging: Boolean,
  items: LazyPagingItems<LibraryItem>,
  population: LibraryTablePopulation,
  tracks: List<LibraryColumn>,
  isCompact: Boolean,
  scrollState: ScrollState,
  noResultsContent: (@Composable () -> Unit)?,
  emptyContent: (@Composable () -> Unit)?,
  title: String,
  subtitle: String,
  selectedKeys: Set<String>,
  expandedKeys: Set<String>,
  arrivedKeys: Set<Long>,
  onEdit: (String) -> Unit,
  onDelete: (Long, Int, Boolean, Boolean, List<Long>) -> Unit,
  showToast: (PendingCaptureListItemUiModel, Int, IntOffset, List<Long>) -> Unit,
  modifier: Modifier,
  rowKeys: RowKeyIndex?,
  labelState: State<PagingKeys>,
  tag: Tag?,
  showTags: Boolean,
  pendingKeys: Set<PlaylistItemKey>,
  keyPair: Pair<Long, String>?,
  scope: TrackScope,
  tagMap: Map<Long, List<CaptureProvenanceBadge>>,
  showMenu: Boolean,
  visibilityScope: TrackVisibilityScope,
  eligibility: PlaylistReorderEligibility,
  stateSlot: State<Rect?>,
  headerTitle: String?,
  placement: PlaylistReorderDropRegistry.Placement?,
  requester: FocusRequester,
  pinnedId: Long?,
  pinnedList: List<TrackSource>,
  flag1: Boolean,
  flag2: Boolean,
  flag3: Boolean,
  flag4: Boolean,
  flag5: Boolean,
  accept: (Track2) -> Map<SourceKind, SourceBadge>,
  state4: State<Map<Long, List<CaptureProvenanceBadge>>>,
  state5: State<Set<Long>>,
  state6: State<Set<PlaylistItemKey>>,
  showToast2: (Track2, Int, Boolean, Boolean) -> Unit,
  showToast3: (Track, Int, Boolean, Boolean) -> Unit,
  action8: (Track2, Int, String, Boolean) -> Unit,
  assignBatch: (Track2, Int, String, Boolean) -> Unit,
  rowAction: (Track2, SourceLocation?, Track?, Int, IntOffset) -> Unit,
  pairAction: (Track2, IntOffset) -> Unit,
  secondPairAction: (Track2, IntOffset) -> Unit,
  trailingAction: (Track2, SourceLocation, Boolean, Boolean, Int) -> Unit,
  secondTrailingAction: (Track2, SourceLocation, Track2, Boolean, Int) -> Unit,
  state10: State<(LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  state11: State<(LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  state12: State<(LibraryTrackRowModel, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  state13: State<(String, List<Long>, Map<Long, String>) -> Boolean>,
  state14: State<Int>,
  state15: State<Int>,
) {
    // Runs before the zero-state branch, so whatever the prelude adds sits above rows and above
    // every zero-state item.
    prelude.invoke(this)
    when (zeroState) {
        null -> {
            val keys = rows.parents
            val labelMap = rows.childrenByPostId
            val sections = rows.snapshotIds
            // Pending parents come before paged items and are keyed by rowKey; a rowKey equal to a
            // paged item's key would break Compose's rule that keys in one lazy list be unique.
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
                    index,
                )
            }
            // With suppressPaging, only the pending rows are emitted; paged rows and append
            // footers are both skipped.
            if (suppressPaging) return
            // One lazy item per paging slot. LibraryTrackListItem gets the index and reads the row
            // from items itself, while the key comes from the row-key index or the paging key
            // snapshot.
            items(
                items.itemCount,
                key = { index -> resolveLabelText(rowKeys, labelState, index) },
            ) { index ->
                LibraryTrackListItem(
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
                    index,
                )
            }
            // Only the append load state adds a footer: Loading gives a placeholder item, Error
            // gives a retry item, and NotLoading adds nothing. Fixed keys mean at most one of each
            // footer.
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
        // Each zero-state value produces exactly one item under its own fixed key, so switching
        // states replaces that item instead of reusing it.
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
                renderTrackRowOrNoResults(noResultsContent)
            }
        // The empty-list case receives the caller's title and subtitle as its message and detail.
        LibraryTableZeroState.EmptyList ->
            item(key = "library-zero-empty") {
                renderEmptyListOrContent(emptyContent, title, subtitle)
            }
    }
}

/**
 * Turns the stable id into a String and forwards the arguments in the action's order. For example,
 * stableTrackId 42 with tagIndex 3 calls action("42", 3, selected, toggle, selection).
 */
private fun invokeItemAction(
  action: (stableId: String, tagIndex: Int, selected: Boolean, toggle: Boolean, selection: List<Any>) -> Unit,
  position: PendingCaptureListItemUiModel,
  tagIndex: Int,
  selection: List<Any>,
  selected: Boolean,
  toggle: Boolean,
): Unit = action(position.stableTrackId.toString(), tagIndex, selected, toggle, selection)

/**
 * Passes the arguments through, moving the offset ahead of the selection to match the action's
 * signature.
 */
private fun invokeItemOffsetAction(
  action: (item: PendingCaptureListItemUiModel, row: Int, offset: IntOffset, selection: List<Any>) -> Unit,
  item: PendingCaptureListItemUiModel,
  row: Int,
  selection: List<Any>,
  offset: IntOffset,
): Unit = action(item, row, offset, selection)

/**
 * Forwards only the item's rowKey.
 */
private fun invokeWithItemKey(action: (rowKey: String) -> Unit, item: PendingCaptureListItemUiModel): Unit = action(item.rowKey)

/**
 * Supplies the disposal result for a pinned-handle effect; disposal is handled by
 * PinnedHandleDisposer, which holds the state.
 */
private fun rememberStateEffect(state: MutableState<androidx.compose.ui.layout.PinnableContainer.PinnedHandle?>, scope: DisposableEffectScope): DisposableEffectResult =
  PinnedHandleDisposer(state)

/**
 * Reads both states at call time and invokes the current predicate with eligibility's current
 * value as its first argument, so a predicate or eligibility replaced since composition is still
 * seen.
 */
private fun checkDropAccepted(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

/**
 * Same body as checkDropAccepted.
 */
private fun checkDragAccepted(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

/**
 * Same body as checkDropAccepted.
 */
private fun checkDropTarget(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

/**
 * Same body as checkDropAccepted.
 */
private fun checkDragTarget(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

/**
 * Two-argument variant that passes the current eligibility value and the placement.
 */
private fun checkPlacementAccepted(
  state: State<(Any?, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures)

/**
 * Returns a PlaylistDropUnregisterEffect built from the given string as the effect's disposal
 * result.
 */
private fun rememberTitleEffect(values: String, scope: DisposableEffectScope): DisposableEffectResult =
  PlaylistDropUnregisterEffect(values)

/**
 * Returns a SecondaryDropUnregisterEffect built from the given string as the effect's disposal
 * result.
 */
private fun rememberSubtitleEffect(values: String, scope: DisposableEffectScope): DisposableEffectResult =
  SecondaryDropUnregisterEffect(values)

// Draws the content, then covers it with a rect of the given color at the state's alpha.
private fun drawFadedOverlay(color: Color, alpha: State<Float>, scope: ContentDrawScope) {
    // Content is drawn first so the rect covers it. Because alpha is read during drawing, a change
    // to it only redraws and does not recompose; an alpha of 0 leaves the content unchanged.
    scope.drawContent()
    scope.drawRect(color = color.copy(alpha = alpha.value))
}

private fun applyAnimatedAlpha(alpha: Animatable<Float, *>, gl: GraphicsLayerScope) {
    // Reads the animated value inside the graphics-layer block, so each animation frame updates
    // only the layer, with no recomposition.
    gl.alpha = alpha.value
}
