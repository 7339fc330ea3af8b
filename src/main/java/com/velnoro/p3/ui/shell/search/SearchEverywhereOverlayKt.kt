/*
 * Renders a modal search panel over the window, made of a query field and a results table. After a
 * 400 ms pause the query text goes to a preview view model. Each row can play a preview, open a
 * source card, or open a list picker anchored at the row's add button. The public
 * SearchEverywhereOverlay owns the query, the selected and pending result, the anchor rectangle
 * and the create-list request, and passes them down as MutableState objects that inner composables
 * write back. Pressing an add button stores the result and the button's window bounds,
 * SearchEverywherePanel shows the picker placed by computePopoverOffset, and the picker's create
 * action raises a CreateListRequest whose dialog outcome goes to openSearchResult.
 */
package com.velnoro.p3.ui.shell.search

import org.koin.compose.koinInject
import com.velnoro.app.ui.shell.dialogs.CreateListSubmissionResult
import com.velnoro.app.ui.shell.library.TangleTableLoadingArtworkSlot
import com.velnoro.p3.ui.designsystem.tokens.SemanticColors
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import com.velnoro.app.ui.shell.dialogs.CreateListDialogHost
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.LocalSelectedMergeSource
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.p3.ui.tags.ListPresentationKind
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.app.ui.shell.library.PublishLibraryMembershipOutline
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.platform.search.SearchMatchFormat
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.components.CellConfig
import com.velnoro.p3.ui.designsystem.components.LocalDialogFlag
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialogScrollableViewport
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleIconButton
import com.velnoro.p3.ui.designsystem.components.TangleIconButtonSize
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.p3.ui.designsystem.components.TangleTableCells
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingSourcesCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingTrackSummaryCell
import com.velnoro.p3.ui.designsystem.components.TangleTableLoadingValueCell
import com.velnoro.p3.ui.designsystem.components.TangleTableSlotCell
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTooltipArea
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.BorderWidths
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.p3.ui.screens.preview.SearchMatchSources
import com.velnoro.p3.ui.screens.preview.SearchState
import com.velnoro.p3.ui.screens.preview.TrackSource
import com.velnoro.p3.ui.tags.canModifyTracks
import com.velnoro.p3.ui.tags.presentationKindOf
import com.velnoro.p3.ui.tags.readOnlyReason
import com.velnoro.player.ui.components.MembershipPopoverItem
import com.velnoro.player.ui.components.MembershipPopover
import com.velnoro.player.ui.components.MembershipPopoverFilter
import com.velnoro.player.ui.components.RemoteOrFileImage
import com.velnoro.player.ui.components.membershipFiltersFor
import com.velnoro.player.ui.components.isTaggableFilter
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.wobble.ui.shell.blob.DancingBlob
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Layout sizes of the search overlay.
private val OverlayMaxWidth = 700.dp
/**
 * Caps the results viewport and, with space120 added, sets the fixed height of the panel.
 */
private val overlayMaxHeight = 400.dp
/**
 * Read once when the file is initialised; result rows, loading rows and the placeholder offset are
 * all measured in this height.
 */
private val rowHeight = TangleTableCells.getRowHeight()
/**
 * leadingWidth, matchWidth and actionsWidth are all 88.dp, so the loading row's fixed cells line
 * up with the result row's sources and actions columns.
 */
private val leadingWidth = 88.dp
private val matchWidth = 88.dp

/**
 * The width the panel is actually given; OverlayMaxWidth holds the same 700.dp.
 */
private val OverlayWidth = 700.dp

// Search overlay: holds the query, previews it after a short debounce and hosts the
// create-list dialog for the selected or pending result.
@Composable
internal fun SearchEverywhereOverlay(
    initialQuery: String,
    onDismiss: () -> Unit,
    previewViewModel: PreviewViewModel? = null,
    tags: List<Tag> = emptyList(),
    isTagEnabled: suspend (SearchResult, Tag) -> Boolean = { _, _ -> false },
    isTagVisible: suspend (SearchResult, Tag) -> Boolean = { _, _ -> false },
    namesProvider: suspend (SearchResult) -> Set<String> = { emptySet() },
    sourceFlow: StateFlow<TrackSource>? = null,
    onClear: (() -> Unit)? = null,
    onStop: (() -> Unit)? = null,
    mergeSelection: MergeSourceSelection? = null
) {
    // Seeded once from initialQuery; a later change to the parameter does not reset it.
    var query by remember { mutableStateOf(initialQuery) }
    // Keyed on query, so each new query gets a fresh state at offset 0 and the list starts at the
    // top.
    val scrollState = remember(query) { ScrollState(0) }
    // Without a view model the overlay stays on a remembered Idle state, which shows the
    // empty-state prompt.
    val searchState by (previewViewModel?.playerState?.collectAsState()
        ?: remember { mutableStateOf<SearchState>(SearchState.Idle) })
    // NoSource means nothing is playing; each row compares its best source with this value to
    // decide whether it shows as playing.
    val source by (sourceFlow?.collectAsState()
        ?: remember { mutableStateOf<TrackSource>(TrackSource.NoSource) })
    // Set by the picker's create action; it takes precedence over pendingResult when choosing the
    // row that gets the focus border.
    var selectedResult by remember { mutableStateOf<SearchResult?>(null) }
    // Window bounds of the add button that opened the picker; it is always cleared together with
    // pendingResult.
    val rowAnchorRect = remember { mutableStateOf<IntRect?>(null) }
    // Non-null while the create-list dialog should be shown; the dialog's dismissal sets it back
    // to null.
    val popoverRequest = remember { mutableStateOf<CreateListRequest?>(null) }
    // The result whose list picker is open; null hides the picker.
    val pendingResult = remember { mutableStateOf<SearchResult?>(null) }
    val effectiveSelectedResult = selectedResult ?: pendingResult.value
    // Parses the id as a Long: "42" gives setOf(42L), while a null result or a non-numeric id such
    // as "abc" gives an empty set.
    val membership = effectiveSelectedResult?.id?.toLongOrNull()?.let(::setOf).orEmpty()
    PublishLibraryMembershipOutline("search-everywhere", membership)
    // An explicit selection wins over the composition local; if both are null the create-list
    // dialog is never composed.
    val mergeSelectionState = mergeSelection ?: LocalSelectedMergeSource.current
    val scope = rememberCoroutineScope()
    // Each change of query cancels the running effect, so the delay works as a debounce. If "a"
    // and then "ab" are typed within 400 ms, the first run is cancelled and only "ab" is
    // previewed.
    LaunchedEffect(query, previewViewModel) {
        val vm = previewViewModel ?: return@LaunchedEffect
        // A blank query stops playback at once, without waiting for the debounce.
        if (query.isBlank()) {
            vm.stopPlayback()
            return@LaunchedEffect
        }
        delay(400)
        vm.playPreview(query)
    }
    // Only the panel sees LocalDialogFlag as true; the dialog host below is composed outside this
    // provider.
    CompositionLocalProvider(LocalDialogFlag provides true) {
        // Arguments such as source and scrollState exist only on the private overload, so this
        // call resolves to it and does not call itself.
        SearchEverywhereOverlay(
            source = source,
            query = query,
            onQueryChange = { query = it },
            scrollState = scrollState,
            searchState = searchState,
            previewViewModel = previewViewModel,
            selectedResult = selectedResult,
            onSelectedResultChange = { selectedResult = it },
            effectiveSelectedResult = effectiveSelectedResult,
            pendingResult = pendingResult,
            rowAnchorRect = rowAnchorRect,
            popoverRequest = popoverRequest,
            tags = tags,
            namesProvider = namesProvider,
            isTagEnabled = isTagEnabled,
            isTagVisible = isTagVisible,
            onClear = onClear,
            onStop = onStop,
            mergeSelection = mergeSelectionState,
            onDismiss = onDismiss
        )
    }
    // The dialog needs both a request and a merge selection, and dismissing it clears the request,
    // which removes it from composition.
    popoverRequest.value?.let { request ->
        mergeSelectionState?.let {
            CreateListDialogHost(
                request = request,
                controller = koinInject(),
                onDismiss = { popoverRequest.value = null },
                onMessage = { outcome ->
                    openSearchResult(scope, effectiveSelectedResult, isTagEnabled, outcome)
                }
            )
        }
    }
}

// The divider that separates the main search area, and the empty-state and
// no-results panels shown in the results column of the search overlay.

@Composable
private fun SearchEverywhereMainDivider() {
    // A full-width hairline in the accent tone that separates the query field from the body below
    // it.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(TangleDesignSystem.strokes.hairline)
                .background(DesignColors.AccentTheme.AccentPrimary.instance.tone3)
                .testTag("search-everywhere-main-divider"),
    )
}

/**
 * Declared on ColumnScope so that weight(1f) can give this panel all of the column's height left
 * below the divider.
 */
@Composable
private fun ColumnScope.SearchEverywhereEmptyState() {
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.padding(top = TangleDesignSystem.spacing.large()),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TangleIcon(
                imageVector = AppIcons.instance.globe,
                contentDescription = null,
                modifier = Modifier.size(TangleDesignSystem.spacing.space48),
                tint = DesignColors.LightTheme.LightSecondary.instance.tone2,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.tiny),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TangleText(
                    text = "Find music beyond your library",
                    style = TangleDesignSystem.typography.title(),
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                )
                TangleText(
                    text = "Search across music apps and bring tracks to Tangle.",
                    style = TangleDesignSystem.typography.body(),
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                )
            }
        }
    }
}

/**
 * Shown for SearchState.Empty; like the empty state, it fills the remaining height and places its
 * text at the top start.
 */
@Composable
private fun ColumnScope.SearchEverywhereNoResults() {
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = "No results.",
            modifier =
                Modifier.padding(
                    horizontal = TangleDesignSystem.spacing.large(),
                    vertical = TangleDesignSystem.spacing.medium,
                ),
            style = TangleDesignSystem.typography.caption(),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        )
    }
}

/**
 * Shows at most twenty results inside a scrollable viewport and, while loading, draws skeleton
 * rows under the real ones.
 */
@Composable
private fun ColumnScope.SearchEverywhereResults(
    results: List<SearchResult>,
    showPlaceholders: Boolean,
    selectedKeys: Set<String>,
    onToggleSelection: (SearchResult) -> Unit,
    onSelectMatch: () -> Unit,
    onOpenMatch: (SearchMatch) -> Unit,
    trackSource: TrackSource,
    onOpenTrack: (SearchResult, IntRect) -> Unit,
    selectedResult: SearchResult?,
    scrollState: ScrollState,
) {
    val loadingColor = rememberTangleTableSkeletonColor()
    // Rows after the twentieth are never shown, however many results the state holds.
    val topResults = results.take(20)
    // Written by the viewport's onWidthChanged callback; it stays 0.dp until the first report.
    var panelWidth by remember { mutableStateOf(0.dp) }
    // Until the viewport reports a size, assume six visible rows.
    val expectedRows = if (panelWidth == 0.dp) {
        6
    } else {
        ceil(panelWidth / rowHeight).toInt()
    }
    // Never negative: with 2 results and 6 expected rows it gives 4 placeholders, and with 8
    // results it gives 0.
    val placeholderCount = (expectedRows - topResults.size).coerceAtLeast(0)
    // clipToBounds keeps the placeholder column, which is drawn over the viewport, inside the
    // results area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .clipToBounds()
            .testTag("search-everywhere-results"),
        contentAlignment = Alignment.TopStart,
    ) {
        TangleDialogScrollableViewport(
            maxHeight = overlayMaxHeight,
            modifier = Modifier.fillMaxSize(),
            showScrollHints = true,
            onWidthChanged = { panelWidth = it },
            scrollState = scrollState,
        ) {
            SearchEverywhereResultList(
                results = topResults,
                showPlaceholders = showPlaceholders,
                selectedKeys = selectedKeys,
                onToggleSelection = onToggleSelection,
                onSelectMatch = onSelectMatch,
                onOpenMatch = onOpenMatch,
                trackSource = trackSource,
                onOpenTrack = onOpenTrack,
                selectedResult = selectedResult,
            )
        }
        // Drawn after the viewport in the same Box, so the skeletons sit on top of it. They are
        // pushed down by one rowHeight per real row, so with 3 results they start at 3 ×
        // rowHeight.
        if (showPlaceholders && placeholderCount > 0) {
            Column(
                modifier = Modifier.padding(top = rowHeight * topResults.size),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                repeat(placeholderCount) {
                    SearchEverywhereLoadingRow(loadingColor)
                }
            }
        }
    }
}

/**
 * A skeleton row with the column layout of SearchEverywhereResultRow: cells weighted 0.48 and
 * 0.24, then two fixed 88.dp cells, all with transparent borders.
 */
@Composable
private fun SearchEverywhereLoadingRow(loadingColor: Color) {
    // Converted to pixels here because the draw lambda works in pixels.
    val hairlineWidth = with(LocalDensity.current) { TangleTheme.strokes.hairline.toPx() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .drawWithContent {
                // Draws the row's content, then the bottom hairline on top of it.
                drawHairlineDivider(hairlineWidth)
            }
            .testTag("search-everywhere-loading-row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        TangleTableLoadingTrackSummaryCell(
            skeletonColor = loadingColor,
            modifier = Modifier.weight(0.48f),
            borderColor = Color.Transparent,
            artworkContent = { TangleTableLoadingArtworkSlot(it) },
        )
        TangleTableLoadingValueCell(
            skeletonColor = loadingColor,
            modifier = Modifier.weight(0.24f),
            borderColor = Color.Transparent,
        )
        TangleTableLoadingSourcesCell(
            skeletonColor = loadingColor,
            modifier = Modifier.width(leadingWidth),
            borderColor = Color.Transparent,
        )
        TangleTableCells.tangleTableSlotCell(
            config = CellConfig(),
            modifier = Modifier.width(matchWidth),
            contentPadding = TangleTheme.spacing.medium,
            backgroundColor = Color.Transparent,
            verticalPadding = TangleTheme.spacing.cellVertical(),
        ) {
            TangleTableLoadingArtworkSlot(Modifier.size(TangleTheme.spacing.iconSize))
        }
    }
}

/**
 * One result as a table row: title and artist with an artwork play control, album and year, up to
 * three source badges, then the library indicator and the add-to-list button.
 */
@Composable
private fun SearchEverywhereResultRow(
    result: SearchResult,
    isSelected: Boolean,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onMatchClick: (SearchMatch) -> Unit,
    isPlaying: Boolean,
    onBoundsChanged: (IntRect) -> Unit,
    showBorder: Boolean,
) {
    // The add button's most recent window bounds. Each layout writes it, and a press of the button
    // reads it.
    val moreAnchorBounds = remember { mutableStateOf<IntRect?>(null) }
    val density = LocalDensity.current
    val spacing = TangleDesignSystem.spacing
    // Pixel width of the bottom hairline that drawWithContent draws under the row.
    val borderWidthPx = with(density) { spacing.space1.toPx() }

    // Prefer the result's own metadata; fall back to the first match that carries the field.
    val title = result.metadata.title
        ?: result.matches.values.firstNotNullOfOrNull { it.info?.title }
        ?: "—"
    // Artists are joined first. If that is blank, the first match artist is tried, and a value
    // that is still blank becomes the dash.
    val artist = result.metadata.artists.joinToString(", ").ifBlank {
        result.matches.values.firstNotNullOfOrNull { it.info?.artist }
            ?: ""
    }.ifBlank { "—" }
    val album = result.metadata.album
        ?: result.matches.values.firstNotNullOfOrNull { it.info?.album }
        ?: "—"
    // Keeps the first four characters, so "2019-05-03" gives "2019". A null date gives an empty
    // year, which hides the album cell's second line.
    val year = result.metadata.releaseDate?.take(4).orEmpty()
    // Falls back to the first match that has an image URL; null leaves the placeholder icon in the
    // artwork cell.
    val coverRef = result.metadata.albumCoverUrl
        ?: result.matches.values.firstNotNullOfOrNull { matchToText(it) }
    val hoverSource = remember { MutableInteractionSource() }
    // Hover drives the artwork controls: play and pause appear only while the pointer is over the
    // row.
    val isHovered by hoverSource.collectIsHoveredAsState()
    // Without a best source, the artwork shows no play, pause or playing indicator.
    val hasPlayable = SearchMatchSources.bestSource(result) != null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (showBorder) {
                    // Only the focused result, selected or pending, gets this strong brand border.
                    Modifier.border(BorderWidths.strong, DesignColors.Border.Brand.focus)
                } else {
                    Modifier
                },
            )
            .hoverable(hoverSource)
            .drawWithContent {
                drawHairlineBorder(
                    strokePx = borderWidthPx,
                    drawScope = this,
                )
            }
            .testTag("search-everywhere-result-row"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The artwork overlay's pause control is wired to onOpen, which the result list sets
            // to the same preview toggle as onPlay.
            TangleTableCells.titleArtist(
                title,
                artist,
                CellConfig(),
                TangleDesignSystem.spacing.inset,
                Modifier.weight(0.48f),
                Color.Transparent,
                true,
            ) { modifier ->
                ResultArtworkOverlay(
                    artworkPath = coverRef,
                    canPlay = hasPlayable,
                    isPlaying = isPlaying,
                    labelText = title,
                    onPlay = onPlay,
                    onPause = onOpen,
                    expandedState = rememberUpdatedState(isHovered),
                    modifier = modifier,
                )
            }
            SearchEverywhereAlbumCell(album, year, Modifier.weight(0.24f))
            // Match kinds are sorted by name, so badge order does not depend on map order, and at
            // most three are shown.
            TangleTableCells.sources(
                sources = result.matches.keys
                    .sortedBy { it.name }
                    .take(3)
                    .map { TrackListHelpers.kindOfType(it) },
                config = CellConfig(),
                modifier = Modifier.width(matchWidth),
                buildCards = remember(result, onMatchClick) {
                    // Cached per result and click handler, so the cards are rebuilt only when one
                    // of them changes.
                    SearchMatchSources.buildCards(result, onMatchClick)
                },
                background = Color.Transparent,
            )
            TangleTableCells.cell(
                CellConfig(),
                Modifier.width(actionsWidth),
                TangleDesignSystem.spacing.dot,
                Color.Transparent,
                TangleDesignSystem.spacing.medium,
            ) {
                // isSelected comes from the result's cache key being in the saved ids and shows
                // the library indicator. The add button's recorded rectangle is passed out through
                // onBoundsChanged.
                ResultRowActions(
                    showMembership = isSelected,
                    onEmitRect = onBoundsChanged,
                    rowRectState = moreAnchorBounds,
                    scope = this,
                )
            }
        }
    }
}

/**
 * The same 88.dp as the loading row's last cell, so skeleton and real rows align.
 */
private val actionsWidth = 88.dp

/**
 * An indication-free click target that fills the artwork cell. The icon has no description because
 * the Box's semantics carry the label and the Button role.
 */
@Composable
private fun SearchEverywhereArtworkPlaybackButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            // The button gives way to its pause (and back) on a press, so it takes no focus: the focus
            // stays in the overlay, whose Esc closes it.
            .focusProperties { canFocus = false }
            .clickableNoIndication(onClick)
            .playButtonSemantics(contentDescription),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(icon = icon, contentDescription = null, size = TangleIconSize.Icon24, tint = tint)
    }
}

/**
 * Wraps the album title and year in a table slot cell with the default CellConfig and a
 * transparent background.
 */
@Composable
private fun SearchEverywhereAlbumCell(title: String, subtitle: String, modifier: Modifier) {
    // The background is transparent so the cell draws on the row's own.
    TangleTableSlotCell(
        cell = CellConfig(),
        modifier = modifier,
        background = Color.Transparent,
    ) { AlbumCell(title, subtitle) }
}

/**
 * Alpha used until the popover is measured, so the popover stays invisible during the frame it
 * spends at the origin.
 */
private const val MEMBERSHIP_POPOVER_TRANSPARENT_ALPHA = 0f

/**
 * A popover that lists the given tags as checkable rows, placed near [anchorRect].
 *
 * The selected keys are loaded through [loadSelectedKeys] and each row is toggled
 * through [toggleTag]; a press outside the popover calls [onDismiss].
 */
@Composable
private fun SearchEverywhereMembershipPicker(
    tags: List<Tag>,
    anchorRect: IntRect?,
    loadSelectedKeys: suspend () -> Set<String>,
    onDismiss: () -> Unit,
    toggleTag: suspend (Tag, Boolean) -> Boolean,
    onCreate: (MembershipPopoverFilter, String) -> Unit,
) {
    // Filter text typed into the popover; this remember has no key, so the text survives a change
    // of anchor.
    var query by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on anchorRect, so opening the picker for another row starts with no checked keys until
    // the load below returns.
    var selectedKeys by remember(anchorRect) {
        mutableStateOf<Set<String>>(emptySet())
    }

    // With no anchor, nothing is composed here, including the handler that closes the picker on an
    // outside press.
    anchorRect ?: return

    // Reloads the checked keys for each new anchor; if the anchor changes before the load returns,
    // the old load is cancelled.
    LaunchedEffect(anchorRect) {
        selectedKeys = loadSelectedKeys()
    }
    // contentSize and contentOffset describe this full-size box and overlaySize describes the
    // popover. All three are zero until measured.
    var contentSize by remember { mutableStateOf(IntSize.Zero) }
    var contentOffset by remember { mutableStateOf(IntOffset.Zero) }
    var overlaySize by remember { mutableStateOf(IntSize.Zero) }

    // The anchor bounds are moved into this box's own coordinate space.
    val popoverOffset = remember(anchorRect, contentSize, contentOffset, overlaySize) {
        // Example: a button at window x 500, in a box whose window x is 100, lands at local x 400.
        computePopoverOffset(
            anchorRect = IntRect(
                left = anchorRect.left - contentOffset.x,
                top = anchorRect.top - contentOffset.y,
                right = anchorRect.right - contentOffset.x,
                bottom = anchorRect.bottom - contentOffset.y,
            ),
            bounds = contentSize,
            popoverSize = overlaySize,
        )
    }
    // The popover's own rectangle in box coordinates, used to tell presses inside it from presses
    // outside.
    val popoverBounds = IntRect(
        left = popoverOffset.x,
        top = popoverOffset.y,
        right = popoverOffset.x + overlaySize.width,
        bottom = popoverOffset.y + overlaySize.height,
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { contentSize = it }
            .onGloballyPositioned { contentOffset = it.positionInWindow().round() }
            .pointerInput(popoverBounds, overlaySize) {
                awaitEachGesture {
                    // The Initial pass sees the press before the popover's children do.
                    val down = awaitFirstDown(pass = PointerEventPass.Initial)
                    // An outside press is consumed, so nothing underneath reacts, and then closes
                    // the picker. A press inside passes through to the popover untouched.
                    if (!popoverBounds.contains(down.position.round())) {
                        down.consume()
                        onDismiss()
                    }
                }
            },
    ) {
        MembershipPopover(
            query = query,
            onQueryChange = { query = it },
            items = tags.map { tag ->
                val checked = tag.associationKey in selectedKeys
                // checked is captured in this composition, so a click sends the state the row
                // showed when it was drawn.
                MembershipPopoverItem(
                    key = tag.associationKey,
                    label = tag.name,
                    source = TrackListHelpers.kindOfSource(tag.source.source),
                    filters = membershipFiltersFor(presentationKindOf(tag)),
                    sourceName = tag.source.source.displayName,
                    checked = checked,
                    disabledTooltip = tag.readOnlyReason(checked),
                    shared = tag.canModifyTracks(checked),
                    onClick = {
                        scope.launch {
                            // The local set changes only when toggleTag returns true; a false
                            // result leaves the checkmark as it was.
                            if (toggleTag(tag, checked)) {
                                selectedKeys = if (checked) {
                                    selectedKeys - tag.associationKey
                                } else {
                                    selectedKeys + tag.associationKey
                                }
                            }
                        }
                    },
                )
            },
            isLoading = false,
            placeholder = "Search lists",
            listMaxHeight = SizeTokens.PopoverSizes.maxHeight,
            onCreate = onCreate,
            createLabel = "Create playlist",
            searchTag = "search-everywhere-playlist-search",
            createTag = "search-everywhere-create-playlist",
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset { popoverOffset }
                .onSizeChanged { overlaySize = it }
                // Hidden until the popover has been measured.
                .alpha(
                    if (overlaySize == IntSize.Zero) {
                        MEMBERSHIP_POPOVER_TRANSPARENT_ALPHA
                    } else {
                        1f
                    },
                ),
            testTag = "search-everywhere-playlist-picker",
        )
    }
}

/*
 * Part of the search overlay's helpers: geometry for popover placement, the artwork
 * cell, and the membership picker shown for a pending search result.
 */

/**
 * Places a popover of [popoverSize] next to [anchorRect] inside [bounds]: below or above the
 * anchor when it fits, otherwise centred on it and kept 16px away from the edges.
 */
fun computePopoverOffset(
    anchorRect: IntRect,
    bounds: IntSize,
    popoverSize: IntSize,
): IntOffset {
    // If either size has not been measured yet, the popover goes to the origin, and the picker
    // keeps it invisible for that frame.
    if (bounds == IntSize.Zero || popoverSize == IntSize.Zero) {
        return IntOffset.Zero
    }

    // All values are pixels: 16 is the margin kept from the edges of the bounds and 8 is the gap
    // to the anchor.
    val safeBounds = 16
    // coerceAtLeast keeps maxX and maxY at 16 or more, so the coerceIn calls below always get a
    // valid range, even for a popover too large for the bounds.
    val maxX = (bounds.width - popoverSize.width - safeBounds).coerceAtLeast(safeBounds)
    val maxY = (bounds.height - popoverSize.height - safeBounds).coerceAtLeast(safeBounds)

    val belowY = anchorRect.bottom + 8
    val aboveY = anchorRect.top - popoverSize.height - 8
    val alignedLeft = anchorRect.left
    val alignedRight = anchorRect.right - popoverSize.width

    // With bounds of 1000×800 and a popover of 300×200, an anchor from x 600 to 640 passes 900 ≤
    // 984, so x = 600. An anchor from 900 to 940 fails that test, and alignedRight = 640 ≥ 16
    // gives x = 640.
    val x = when {
        alignedLeft + popoverSize.width <= bounds.width - safeBounds -> alignedLeft
        alignedRight >= safeBounds -> alignedRight
        else -> (anchorRect.left + anchorRect.width / 2 - popoverSize.width / 2)
            .coerceIn(safeBounds, maxX)
    }

    // With the same sizes, an anchor from y 100 to 130 gives belowY = 138, and 338 ≤ 784 keeps it.
    // An anchor from 700 to 730 gives 938 > 784, so aboveY = 492 is used. When neither side fits,
    // the popover is centred on the anchor and clamped between 16 and maxY.
    val y = when {
        belowY + popoverSize.height <= bounds.height - safeBounds -> belowY
        aboveY >= safeBounds -> aboveY
        else -> (anchorRect.top + anchorRect.height / 2 - popoverSize.height / 2)
            .coerceIn(safeBounds, maxY)
    }

    return IntOffset(x, y)
}

/**
 * Artwork cell for search rows: the remote artwork URL when there is one, otherwise a
 * placeholder icon on a tinted box.
 */
@Composable
private fun SearchEverywhereArtwork(
    artworkRemoteUrl: String?,
    modifier: Modifier = Modifier.size(48.dp),
) {
    val radii = TangleDesignSystem.radii
    val shape = RoundedCornerShape(radii.small)
    // Clipping the caller's modifier gives both the image and the fallback box the same rounded
    // corners.
    val fitModifier = modifier.clip(shape)

    if (artworkRemoteUrl != null) {
        // Keyed on the URL, so a new URL builds a new image composable instead of reusing the old
        // one's state.
        key(artworkRemoteUrl) {
            RemoteOrFileImage(
                item = com.velnoro.p3.domain.core.ImageItem.RemoteUrlItem(
                    artworkRemoteUrl
                ),
                modifier = fitModifier,
                scale = ContentScale.Crop,
            )
        }
    } else {
        Box(
            modifier = fitModifier.background(DesignColors.ContrastTheme.ContrastPrimary.tone5),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                imageVector = AppIcons.listMagnifyingGlass(),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = DesignColors.LightTheme.LightPrimary.tone5,
            )
        }
    }
}

/** Membership picker for the pending search result, anchored where it was opened. */
@Composable
private fun SearchEverywherePanel(
    pendingResultState: MutableState<SearchResult?>,
    listFilters: List<Tag>,
    onPreviewResult: suspend (SearchResult) -> Set<String>,
    onHoverResult: suspend (SearchResult, Tag) -> Boolean,
    onToggleList: suspend (SearchResult, Tag) -> Boolean,
    onAddToList: (() -> Unit)?,
    onCompareClick: (() -> Unit)?,
    mergeSourceSelection: MergeSourceSelection?,
    anchorRectState: MutableState<IntRect?>,
    onSelectResult: (SearchResult) -> Unit,
    dialogPresentation: MutableState<CreateListRequest?>,
) {
    // Read once per composition; the picker is shown only while a result is pending.
    val pendingResult = pendingResultState.value

    if (pendingResult != null) {
        val anchorRect = anchorRectState.value
        // Runs for the picker's create action with the chosen filter and the typed text. It
        // promotes the pending result to selectedResult before clearing the pending state and
        // anchor. That way the row keeps its border and the later dialog outcome has a result to
        // act on.
        val handleResult: (MembershipPopoverFilter, String) -> Unit = { filter, query ->
            onSelectResult(pendingResult)
            pendingResultState.value = null
            anchorRectState.value = null

            val addAction = if (isTaggableFilter(filter)) onAddToList else onCompareClick
            if (addAction != null) {
                // The overlay's call passes null for both actions, so with a merge selection it
                // reaches the create-list branch below.
                addAction()
            } else if (mergeSourceSelection != null) {
                // A Tag filter creates a tag and any other filter creates a playlist. Setting this
                // state makes the outer overlay compose CreateListDialogHost, with the typed text
                // as the initial name.
                dialogPresentation.value = CreateListRequest(
                    if (filter == MembershipPopoverFilter.Tag) ListPresentationKind.Tag else ListPresentationKind.Playlist,
                    mergeSourceSelection.sources,
                    initialName = query,
                )
            }
        }

        // The loader and toggle objects are rebuilt around the current pending result on each
        // composition. Their invoke functions match the picker's loadSelectedKeys and toggleTag
        // parameters.
        SearchEverywhereMembershipPicker(
            listFilters,
            anchorRect,
            SearchKeywordsLoader(onPreviewResult, pendingResult)::invoke,
            {
                // Clearing both states removes the picker on the next composition.
                pendingResultState.value = null
                anchorRectState.value = null
            },
            TagFilterPredicate(onHoverResult, pendingResult, onToggleList)::invoke,
            handleResult,
        )
    }
}

/**
 * Returns the match's image URL, which the result row uses as its artwork fallback.
 */
private fun matchToText(match: SearchMatch): String? = SearchMatchFormat.imageUrlOf(match)

/**
 * Search field, divider and the body for the current search state. Without a preview
 * view model the result callbacks fall back to remembered no-op handlers.
 */
@Composable
private fun SearchEverywhereContent(
    previewViewModel: PreviewViewModel?,
    focusedSearchResult: SearchResult?,
    scrollState: ScrollState,
    query: String,
    onQueryChange: (String) -> Unit,
    searchState: State<SearchState>,
    trackSource: State<TrackSource>,
    pendingResult: MutableState<SearchResult?>,
    rowAnchorRect: MutableState<IntRect?>,
) {
    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxSize()) {
            TanglePopoverSearch(
                query,
                onQueryChange,
                Modifier.padding(horizontal = AppTheme.spacing.large),
                "Search for a track\u2026",
                true,
                "search-everywhere-query",
            )
            Spacer(Modifier.height(AppTheme.spacing.sectionGap))
            SearchEverywhereMainDivider()
            // Idle shows the empty-state prompt and Empty the no-results text. The two result
            // states differ only in when skeleton rows are drawn.
            when (val state = searchState.value) {
                SearchState.Idle -> SearchEverywhereEmptyState()
                SearchState.Empty -> SearchEverywhereNoResults()
                is SearchState.Searching -> {
                    // Each callback is remembered with the view model as key, so the rows get
                    // stable lambdas. Without a view model, the remembered fallbacks ignore their
                    // input.
                    val onSelect: (SearchResult) -> Unit =
                        previewViewModel?.let { viewModel ->
                            remember(viewModel) { { result: SearchResult -> viewModel.togglePreview(result) } }
                        } ?: remember { { result: SearchResult -> ignoreResult(result) } }
                    val onStop: () -> Unit =
                        previewViewModel?.let { viewModel -> remember(viewModel) { viewModel::stopPlayback } }
                            ?: remember { { doNothing() } }
                    val onMatch: (SearchMatch) -> Unit =
                        previewViewModel?.let { viewModel -> remember(viewModel) { viewModel::playMatch } }
                            ?: remember { { match: SearchMatch -> ignoreMatch(match) } }
                    // A Searching state always draws skeleton rows after the results it already
                    // has.
                    SearchEverywhereResults(
                        state.results,
                        true,
                        state.savedIds,
                        onSelect,
                        onStop,
                        onMatch,
                        trackSource.value,
                        remember {
                            { result: SearchResult, rect: IntRect ->
                                selectWithBounds(pendingResult, rowAnchorRect, result, rect)
                            }
                        },
                        focusedSearchResult,
                        scrollState,
                    )
                }
                is SearchState.Results -> {
                    // The same callbacks as the Searching branch; here the skeletons follow
                    // state.isLoading.
                    val onSelect: (SearchResult) -> Unit =
                        previewViewModel?.let { viewModel ->
                            remember(viewModel) { { result: SearchResult -> viewModel.togglePreview(result) } }
                        } ?: remember { { result: SearchResult -> ignoreResult(result) } }
                    val onStop: () -> Unit =
                        previewViewModel?.let { viewModel -> remember(viewModel) { viewModel::stopPlayback } }
                            ?: remember { { doNothing() } }
                    val onMatch: (SearchMatch) -> Unit =
                        previewViewModel?.let { viewModel -> remember(viewModel) { viewModel::playMatch } }
                            ?: remember { { match: SearchMatch -> ignoreMatch(match) } }
                    // The add-button handler is remembered without keys. It captures the
                    // MutableState objects that the outer overlay remembers, so it never writes to
                    // stale state.
                    SearchEverywhereResults(
                        state.results,
                        state.isLoading,
                        state.savedIds,
                        onSelect,
                        onStop,
                        onMatch,
                        trackSource.value,
                        remember {
                            { result: SearchResult, rect: IntRect ->
                                selectWithBounds(pendingResult, rowAnchorRect, result, rect)
                            }
                        },
                        focusedSearchResult,
                        scrollState,
                    )
                }
            }
        }
    }
}

@Composable
private fun ResultArtworkOverlay(
    artworkPath: String?,
    canPlay: Boolean,
    isPlaying: Boolean,
    labelText: String,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    expandedState: State<Boolean>,
    modifier: Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        val noArtwork = artworkPath == null
        val tint = DesignColors.Icon.Neutral.hover
        // For a playable row: hovered and not playing shows play, hovered and playing shows pause,
        // and playing but not hovered shows the dancing indicator.
        val showPlay = canPlay && expandedState.value && !isPlaying
        val showPause = canPlay && expandedState.value && isPlaying
        val showIndicator = canPlay && isPlaying && !expandedState.value
        // The artwork is dimmed while a control or the playing overlay is shown.
        val artworkAlpha = if (!showPlay && !showPause && !showIndicator && !isPlaying) 1.0f else 0.2f
        // The artwork is at full opacity only when nothing is drawn over it. An idle, unhovered
        // row draws at 1.0, and any control or playing state draws at 0.2.
        SearchEverywhereArtwork(artworkPath, Modifier.fillMaxSize().alpha(artworkAlpha))
        // While playing, a translucent layer covers the artwork: surfaceHighlight at 0.55 without
        // artwork, surface at 0.6 with it.
        if (isPlaying) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        if (noArtwork) {
                            DesignColors.Background.Neutral.surfaceHighlight.copy(alpha = 0.55f)
                        } else {
                            DesignColors.Background.Neutral.surface.copy(alpha = 0.6f)
                        },
                    ),
            )
        }
        if (showPlay) {
            SearchEverywhereArtworkPlaybackButton(
                icon = AppIcons.playFill(),
                contentDescription = "Play $labelText",
                onClick = onPlay,
                tint = tint,
            )
        } else if (showPause) {
            // Pause calls onPause, which the result row wires to the same preview toggle as play.
            SearchEverywhereArtworkPlaybackButton(
                icon = AppIcons.pauseFill(),
                contentDescription = "Pause $labelText",
                onClick = onPause,
                tint = tint,
            )
        } else if (showIndicator) {
            DancingBlob(true, null, true, Color.Unspecified, Modifier.size(32.dp))
        }
    }
}

/**
 * Gives the click target a spoken label and the Button role for accessibility services.
 */
private fun Modifier.playButtonSemantics(label: String): Modifier =
    semantics {
        contentDescription = label
        role = Role.Button
    }

/**
 * The float window bounds are truncated with toInt, so a left edge of 10.7 becomes 10.
 */
private fun LayoutCoordinates.recordBoundsInWindow(state: MutableState<IntRect?>) {
    val bounds = boundsInWindow()
    state.value = IntRect(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
}

/**
 * Calls the receiver with the stored rectangle, or does nothing while no rectangle has been
 * recorded.
 */
private fun ((IntRect) -> Unit).notifyRectChanged(state: MutableState<IntRect?>) {
    state.value?.let(this)
}

/**
 * Stores only the top-left corner of the window bounds, truncated in the same way as
 * recordBoundsInWindow.
 */
private fun LayoutCoordinates.recordOffsetInWindow(state: MutableState<IntOffset>) {
    val bounds = boundsInWindow()
    state.value = IntOffset(bounds.left.toInt(), bounds.top.toInt())
}

@Composable
private fun ResultRowActions(
    showMembership: Boolean,
    onEmitRect: (IntRect) -> Unit,
    rowRectState: MutableState<IntRect?>,
    scope: androidx.compose.foundation.layout.RowScope,
) {
    // apply makes the cell's RowScope the receiver for the indicator and the button below.
    scope.apply {
        // Library indicator; the box keeps its size when the indicator is hidden.
        Box(
            modifier = Modifier.size(TangleDesignSystem.spacing.iconSize),
            contentAlignment = Alignment.Center,
        ) {
            if (showMembership) {
                TangleTooltipArea(
                    tooltip = SearchOverlaySingletons.libraryLabelLambda,
                ) {
                    SearchOverlaySingletons.libraryIconLambda()
                }
            }
        }

        // Add-to-list button with its tooltip.
        TangleTooltipArea(
            tooltip = SearchOverlaySingletons.addToListLambda,
        ) {
            AddToListButton(onEmitRect, rowRectState)
        }
    }
}

@Composable
private fun AddToListButton(
    onEmitRect: (IntRect) -> Unit,
    rowRectState: MutableState<IntRect?>,
) {
    // Remembered per onEmitRect. A press before the first layout has recorded bounds does nothing,
    // because the rectangle is still null.
    val plusAction = remember(onEmitRect) { { onEmitRect.notifyRectChanged(rowRectState) } }
    // Each layout pass overwrites the rectangle, so after scrolling, a press anchors the picker at
    // the button's current window position.
    TangleIconButton(
        onClick = plusAction,
        modifier = Modifier
            .onGloballyPositioned { coords -> coords.recordBoundsInWindow(rowRectState) },
        icon = AppIcons.plusCircle(),
        contentDescription = "Add to list",
        size = TangleIconButtonSize.Small,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Neutral,
    )
}

@Composable
private fun AlbumCell(
    primary: String,
    secondary: String,
) {
    // The title is limited to one ellipsized line so long album names do not grow the row.
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = primary,
            style = TangleDesignSystem.typography.bodyStyle(),
            color = DesignColors.Text.Body.lowContrast,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank secondary line, such as a missing year, is left out instead of drawn as an empty
        // line.
        if (secondary.isNotBlank()) {
            TangleText(
                text = secondary,
                style = TangleDesignSystem.typography.bodyStyle(),
                color = DesignColors.Text.Body.lowContrast,
                maxLines = 1,
            )
        }
    }
}

/**
 * Stores the measured size in the given state; recordOverlaySize below does the same.
 */
private fun recordMeasuredSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

private fun recordOverlaySize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

// Offset lambda body that always yields the same position.
private fun Density.fixedOffset(offset: IntOffset): IntOffset = offset

/**
 * The checked state is set only after onSetTag returns. If onSetTag throws, the coroutine ends and
 * the state keeps its old value.
 */
private fun launchTagUpdate(
    scope: CoroutineScope,
    onSetTag: suspend (Tag, Boolean) -> Unit,
    tag: Tag,
    enabled: Boolean,
    checkedState: MutableState<Boolean>,
) {
    scope.launch {
        onSetTag(tag, enabled)
        checkedState.value = enabled
    }
}

/**
 * Replaces the filter text held in the given state.
 */
private fun updateFilterText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * The overlay's panel over the window: the search field and results, and the list picker of the
 * result whose add button was pressed. A click outside the panel closes it.
 */
@Composable
private fun SearchEverywhereOverlay(
    source: TrackSource,
    query: String,
    onQueryChange: (String) -> Unit,
    scrollState: ScrollState,
    searchState: SearchState,
    previewViewModel: PreviewViewModel?,
    selectedResult: SearchResult?,
    onSelectedResultChange: (SearchResult?) -> Unit,
    effectiveSelectedResult: SearchResult?,
    pendingResult: MutableState<SearchResult?>,
    rowAnchorRect: MutableState<IntRect?>,
    popoverRequest: MutableState<CreateListRequest?>,
    tags: List<Tag>,
    namesProvider: suspend (SearchResult) -> Set<String>,
    isTagEnabled: suspend (SearchResult, Tag) -> Boolean,
    isTagVisible: suspend (SearchResult, Tag) -> Boolean,
    onClear: (() -> Unit)?,
    onStop: (() -> Unit)?,
    mergeSelection: MergeSourceSelection?,
    onDismiss: () -> Unit,
) {
    // The dimmed full-window layer closes the overlay on any click that reaches it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickableNoIndication(onDismiss).testTag("search-everywhere"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The panel has a fixed height of overlayMaxHeight plus space120. Its empty click handler
        // absorbs clicks, so they do not reach the dismissing layer behind it.
        Box(
            Modifier.padding(top = TangleDesignSystem.spacing.space80).width(OverlayWidth).height(overlayMaxHeight + TangleDesignSystem.spacing.space120)
                .background(DesignColors.ContrastTheme.ContrastPrimary.tone1, RoundedCornerShape(TangleDesignSystem.radii.medium))
                .clickableNoIndication {}
                .padding(vertical = TangleDesignSystem.spacing.medium),
        ) {
            // rememberUpdatedState wraps the plain values as State objects, which
            // SearchEverywhereContent reads inside its when.
            SearchEverywhereContent(
                previewViewModel,
                effectiveSelectedResult,
                scrollState,
                query,
                onQueryChange,
                rememberUpdatedState(searchState),
                rememberUpdatedState(source),
                pendingResult,
                rowAnchorRect,
            )
        }
        // Composed after the panel, so while a result is pending, the picker's full-size box
        // covers the whole window, panel included.
        SearchEverywherePanel(
            pendingResultState = pendingResult,
            listFilters = tags,
            onPreviewResult = namesProvider,
            onHoverResult = isTagVisible,
            onToggleList = isTagEnabled,
            onAddToList = null,
            onCompareClick = null,
            mergeSourceSelection = mergeSelection,
            anchorRectState = rowAnchorRect,
            onSelectResult = onSelectedResultChange,
            dialogPresentation = popoverRequest,
        )
    }
}

/** The results' rows: a row's add button opens the list picker for it, anchored at the button. */
@Composable
private fun SearchEverywhereResultList(
    results: List<SearchResult>,
    showPlaceholders: Boolean,
    selectedKeys: Set<String>,
    onToggleSelection: (SearchResult) -> Unit,
    onSelectMatch: () -> Unit,
    onOpenMatch: (SearchMatch) -> Unit,
    trackSource: TrackSource,
    onOpenTrack: (SearchResult, IntRect) -> Unit,
    selectedResult: SearchResult?,
) {
    // Each row is keyed by cache key, so its remembered hover source and anchor bounds follow its
    // result when the order changes.
    for (result in results) {
        key(SearchMatchSources.cacheKey(result)) {
            // isPlaying is true only when something is playing and that source is this result's
            // best source.
            SearchEverywhereResultRow(
                result = result,
                isSelected = SearchMatchSources.cacheKey(result) in selectedKeys,
                onPlay = { onToggleSelection(result) },
                // Selecting the result that is previewing stops its preview.
                onOpen = { onToggleSelection(result) },
                onMatchClick = onOpenMatch,
                isPlaying = trackSource != TrackSource.NoSource && SearchMatchSources.bestSource(result) == trackSource,
                onBoundsChanged = { onOpenTrack(result, it) },
                showBorder = result == selectedResult,
            )
        }
    }
}

/** Opens the list picker for [result], anchored at [rect]. */
private fun selectWithBounds(
    pendingResult: MutableState<SearchResult?>,
    rowAnchorRect: MutableState<IntRect?>,
    result: SearchResult,
    rect: IntRect,
) {
    // SearchEverywherePanel reads both states and shows the picker at the rectangle once
    // pendingResult is non-null.
    pendingResult.value = result
    rowAnchorRect.value = rect
}

/**
 * ignoreResult, ignoreMatch and doNothing are the no-op handlers used when there is no preview
 * view model.
 */
private fun ignoreResult(result: SearchResult) = Unit

private fun ignoreMatch(match: SearchMatch) = Unit

private fun doNothing() = Unit

/** Adds [result] to each list the create-list dialog made. */
private fun openSearchResult(
    scope: CoroutineScope,
    result: SearchResult?,
    isTagEnabled: suspend (SearchResult, Tag) -> Boolean,
    outcome: CreateListSubmissionResult,
) {
    // Without a selected result, the dialog's outcome is dropped.
    result ?: return
    // Runs in the overlay's remembered coroutine scope, so the work is cancelled if the overlay
    // leaves composition.
    scope.launch { with(TagActionLoop(outcome, isTagEnabled, result)) { invoke() } }
}

/** The row's divider: a hairline along its bottom, over its content. */
private fun ContentDrawScope.drawHairlineDivider(strokePx: Float) {
    // The content is drawn first, so the line sits on top of it.
    drawContent()
    // The line's centre sits half a stroke above the bottom, so the whole stroke stays inside the
    // row. A 56px row with a 1px stroke draws at y = 55.5.
    drawLine(SemanticColors.RowColors.dividerColor, Offset(0f, size.height - strokePx / 2), Offset(size.width, size.height - strokePx / 2), strokePx)
}

/**
 * Draws only the bottom hairline, the same line the loading rows use as their divider.
 */
private fun drawHairlineBorder(strokePx: Float, drawScope: ContentDrawScope) = drawScope.drawHairlineDivider(strokePx)
