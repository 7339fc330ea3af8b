/*
 * Renders the compact search page: a query field, filter chips, and a lazy list of library and
 * platform results, with a bottom sheet for the platform result the user tapped. State comes in as
 * a CompactSearchUiModel, and every user intent goes back out through onAction as a
 * CompactSearchAction. The only local state is which platform result's sheet is open and whether
 * the user has dragged the list. SearchCallbacks carries the action sink, the row-tap handlers and
 * the artwork slots down to each row. Two composition locals let the host refocus the field or
 * scroll the list to the top by changing an integer.
 */
package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleGroup
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleSpinner
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.SourceKindIcon
import com.velnoro.music.ui.designsystem.icons.TangleIcons
import com.velnoro.music.ui.designsystem.icons.sourceKindLabel
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors as TangleColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.wobble.ui.shell.blob.DancingBlob
import com.velnoro.player.ui.shell.compact.CompactBottomSheet
import com.velnoro.player.ui.shell.compact.CompactSearchField
import com.velnoro.app.ui.shell.compact.library.CompactFilterChips
import com.velnoro.app.ui.shell.compact.library.CompactSectionHeader
import com.velnoro.mobile.ui.shell.host.LocalShellPadding
import com.velnoro.ui.shell.inspector.InspectorSourceRow
import com.velnoro.ui.shell.inspector.InspectorSourceRowModel

/**
 * Used for the artwork square, the skeleton's artwork box and the divider's start inset, so these
 * three stay aligned.
 */
private val ArtworkSize = 56.dp

/**
 * Result rows and skeleton rows share this minimum height, so swapping skeletons for real rows
 * does not change row height.
 */
private val RowMinHeight = 72.dp

private val TouchTargetSize = 48.dp

private val ChipSize = 40.dp

private val IconSize = 16.dp

/** Changing this value asks the search header to request focus again. */
val LocalCompactSearchFocusSignal: ProvidableCompositionLocal<Int> = compositionLocalOf { 0 }

/** Changing this value scrolls the result list back to the top. */
val LocalCompactSearchScrollToTopSignal: ProvidableCompositionLocal<Int> = compositionLocalOf { 0 }

/**
 * Wraps the query in curly quotes without trimming it; CompactSearchBody trims before calling. For
 * example, "abc" gives Nothing found for “abc”.
 */
fun compactSearchNoResultsTitle(query: String): String {
    return "Nothing found for \u201c" + query + "\u201d"
}

/**
 * Compact search page: a search header with autofocus, filter chips, and the library and platform
 * results. Tapping a platform result opens a sheet listing its sources.
 */
@Composable
fun CompactSearchScreen(
    state: CompactSearchUiModel,
    onAction: (CompactSearchAction) -> Unit,
    modifier: Modifier = Modifier,
    resultArtwork: @Composable (String, Modifier) -> Unit = { _, artworkModifier ->
        CompactSearchArtworkPlaceholder(artworkModifier)
    },
    libraryArtwork: @Composable (String, Modifier) -> Unit = { _, artworkModifier ->
        CompactSearchArtworkPlaceholder(artworkModifier)
    },
) {
    // Holds the resultKey of the platform result whose sheet is open, or null when no sheet is
    // shown. It lives in plain remember, so it does not survive an activity recreation.
    var selectedResultId by remember { mutableStateOf<String?>(null) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Hides the soft keyboard and clears focus from the query field. Both row-tap handlers call it
    // before acting, so the keyboard does not stay over the sheet or the details view.
    val dismissKeyboard = {
        keyboardController?.hide()
        focusManager.clearFocus()
    }
    Column(modifier.fillMaxSize().testTag("ui-shell:compact-search")) {
        // The header and chips sit above the body, so they stay fixed while only the body's list
        // scrolls.
        CompactSearchHeader(state.query, { onAction(CompactSearchAction.QueryChanged(it)) })
        CompactSearchChips(state.libraryFilter, { onAction(CompactSearchAction.FilterChanged(it)) })
        // A platform row tap only records its key locally. The sheet is then shown by the lookup
        // below, and no action is sent until a sheet button is pressed.
        val onResultClick = { resultId: String ->
            dismissKeyboard()
            selectedResultId = resultId
        }
        // A library row tap goes straight to the caller as OpenLibraryTrack and opens no local
        // sheet.
        val onLibraryTrackClick = { trackId: String ->
            dismissKeyboard()
            onAction(CompactSearchAction.OpenLibraryTrack(trackId))
        }
        CompactSearchBody(
            state,
            SearchCallbacks(onAction, onResultClick, onLibraryTrackClick, resultArtwork, libraryArtwork),
        )
    }
    // The selected result is looked up again in the current body on every recomposition. If the
    // body changes so that the key is gone, for example to Failed or EmptyBody, selectedResult
    // becomes null and the sheet disappears. The id stays set, so the sheet would reappear if that
    // key came back.
    val selectedResult = selectedResultId?.let { id ->
        platformResultsOf(state.body).firstOrNull { it.resultKey == id }
    }
    if (selectedResult != null) {
        // Dismissing the sheet clears the id. This is the only place it is reset apart from
        // OpenSource, which also calls onDismiss.
        CompactSearchPlatformSheet(selectedResult, onAction, { selectedResultId = null })
    }
}

/**
 * Only the Ready and LimitedBody states carry platform rows. EmptyBody and Failed yield an empty
 * list, so no sheet can open in those states.
 */
private fun platformResultsOf(results: SearchBody): List<SearchResultRowUiModel> = when (results) {
    is SearchBody.Ready -> results.rows
    is SearchBody.LimitedBody -> results.rows
    SearchBody.EmptyBody, is SearchBody.Failed -> emptyList()
}

@Composable
private fun CompactSearchHeader(query: String, onQueryChange: (String) -> Unit) {
    val spacing = TangleDesignSystem.spacing
    // The FocusRequester is remembered so the same instance stays attached to the field across
    // recompositions.
    val focusRequester = remember { FocusRequester() }
    val focusSignal = LocalCompactSearchFocusSignal.current
    // The effect restarts whenever the focus signal changes, and it also runs on first
    // composition, which gives the field autofocus. Any exception thrown by requestFocus, such as
    // when the requester is not yet attached, is discarded.
    LaunchedEffect(focusRequester, focusSignal) {
        runCatching { focusRequester.requestFocus() }
    }
    CompactSearchField(
        query,
        "Search for a track\u2026",
        onQueryChange,
        Modifier.fillMaxWidth().padding(spacing.lg, spacing.sm, spacing.lg, spacing.sm),
        focusRequester,
        testTag = "ui-shell:compact-search:query",
        clearTestTag = "ui-shell:compact-search:clear-query",
    )
}

@Composable
private fun CompactSearchChips(filter: CompactSearchFilter, onFilterChange: (CompactSearchFilter) -> Unit) {
    // Offers every CompactSearchFilter entry in declaration order, with each chip's label taken
    // from the filter's label and its key from CompactSearchKeys.chipKey.
    CompactFilterChips(
        CompactSearchFilter.entries,
        filter,
        { it.label },
        onFilterChange,
        { CompactSearchKeys.chipKey(it) },
        Modifier.testTag("ui-shell:compact-search:chips"),
    )
}

@Composable
private fun ColumnScope.CompactSearchBody(state: CompactSearchUiModel, callbacks: SearchCallbacks) {
    // weight(1f) makes the message or list take the height left under the header and chips. This
    // is why the function is a ColumnScope extension.
    val modifier = Modifier.fillMaxWidth().weight(1f)
    // EmptyBody is compared by equality, so it is a single object. In this state the before-typing
    // prompt is shown, the function returns early, and no list or list state is created.
    if (state.body == SearchBody.EmptyBody) {
        CompactSearchMessage(
            "Find music beyond your library",
            "Search Spotify, SoundCloud, Bandcamp and more, then bring tracks into Tangle.",
            true,
            modifier.testTag("ui-shell:compact-search:before-typing"),
        )
        return
    }
    // The section layout is computed from the whole state with the two numeric arguments passed as
    // they stand. The result decides the headers, rows, skeletons and notices below.
    val sections = buildSections(state, 6, 3)
    // When the sections report nothing found, the title echoes the trimmed query. Leading and
    // trailing spaces typed by the user therefore do not appear inside the quotes.
    if (sections.nothingFound) {
        CompactSearchMessage(
            compactSearchNoResultsTitle(state.query.trim()),
            "Check the spelling or try the artist\u2019s name.",
            false,
            modifier.testTag("ui-shell:compact-search:no-results"),
        )
        return
    }
    // The pair of query and filter is the list's reset key. Changing either one creates a fresh
    // scrolled flag, which pins the new results to the top.
    CompactSearchResultList(
        sections,
        state.query to state.libraryFilter,
        state.isStale,
        { callbacks.onAction(CompactSearchAction.FilterChanged(it)) },
        callbacks,
        modifier,
    )
}

@Composable
private fun CompactSearchMessage(title: String, body: String, showIcon: Boolean, modifier: Modifier = Modifier) {
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier.padding(horizontal = spacing.xl, vertical = spacing.wide),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showIcon) {
            TangleIcon(
                AppIcons.magnifyingGlass(),
                null,
                Modifier.size(spacing.space48),
                tint = TangleColors.Icon.Accent.primary,
            )
        }
        TangleText(
            title,
            modifier = Modifier.fillMaxWidth(),
            style = TangleDesignSystem.typography.title.copy(textAlign = TextAlign.Center),
            color = TangleColors.Text.Neutral.primary,
        )
        TangleText(
            body,
            modifier = Modifier.fillMaxWidth(),
            style = TangleDesignSystem.typography.body.copy(textAlign = TextAlign.Center),
            color = TangleColors.Text.Neutral.tertiary,
        )
    }
}

@Composable
private fun CompactSearchResultList(
    sections: CompactSearchSections,
    resetKey: Any,
    isStale: Boolean,
    onFilterChange: (CompactSearchFilter) -> Unit,
    callbacks: SearchCallbacks,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // While results are stale, platform rows ignore actions and taps.
    val platformCallbacks = if (isStale) {
        SearchCallbacks(
            {},
            {},
            callbacks.onLibraryTrackClick,
            callbacks.resultArtwork,
            callbacks.libraryArtwork,
        )
    } else {
        callbacks
    }
    // The host shell's padding is used when it is provided. A null value falls back to spacing.lg
    // of bottom content padding.
    val bottomPadding = LocalShellPadding.current ?: spacing.lg
    val listState = rememberLazyListState()
    // Keyed on resetKey, so a new query or filter creates a new false state object instead of
    // reusing the old one.
    val userScrolled = remember(resetKey) { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The effect is keyed on that state object, so the drag collector restarts whenever resetKey
    // creates a new one. Only DragInteraction.Start counts as a user scroll. It also dismisses the
    // keyboard, the same way a row tap does.
    LaunchedEffect(listState, userScrolled) {
        listState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                userScrolled.value = true
                keyboardController?.hide()
                focusManager.clearFocus()
            }
        }
    }
    // Until the user scrolls, keep the list pinned to the top as results change.
    if (!userScrolled.value) {
        // SideEffect runs after each successful composition, so while the flag is false every
        // result update snaps the list back to item 0. After a drag sets the flag, the user's
        // position is kept until the next query or filter change.
        SideEffect { listState.requestScrollToItem(0) }
    }
    val scrollToTopSignal = LocalCompactSearchScrollToTopSignal.current
    // The last signal starts at the value seen on first composition. That way, entering the screen
    // does not animate a scroll, and only a later change of the local does.
    var lastScrollToTopSignal by remember { mutableIntStateOf(scrollToTopSignal) }
    LaunchedEffect(scrollToTopSignal) {
        if (scrollToTopSignal != lastScrollToTopSignal) {
            lastScrollToTopSignal = scrollToTopSignal
            // This scroll is animated, unlike the instant pin above, and it does not reset the
            // user-scrolled flag.
            listState.animateScrollToItem(0)
        }
    }
    LazyColumn(modifier, listState, PaddingValues(bottom = bottomPadding)) {
        // The library header's action label comes straight from sections.librarySeeAll. Its action
        // switches the filter to Library through the same FilterChanged path the chips use.
        if (sections.showsLibraryHeader) {
            compactSearchSectionHeader(
                "In your library",
                "ui-shell:compact-search:library-header",
                sections.librarySeeAll,
                "ui-shell:compact-search:library-see-all",
            ) { onFilterChange(CompactSearchFilter.Library) }
        }
        // Library keys get a "library:" prefix, while platform rows are keyed by their bare
        // resultKey. LazyColumn requires keys to be unique across all items in the list.
        itemsIndexed(sections.libraryRows, key = { _, track -> "library:" + track.trackId }) { index, track ->
            CompactSearchLibraryRow(track, index > 0, callbacks)
        }
        if (sections.showsPlatformHeader) {
            compactSearchSectionHeader(
                "Everywhere",
                "ui-shell:compact-search:platforms-header",
                if (sections.showsPlatformSeeAll) "See all" else null,
                "ui-shell:compact-search:platforms-see-all",
            ) { onFilterChange(CompactSearchFilter.Everywhere) }
        }
        if (sections.showsRankingStatus) {
            item("ranking-status") { CompactSearchRankingStatus() }
        }
        itemsIndexed(sections.platformRows, key = { _, result -> result.resultKey }) { index, result ->
            CompactSearchResultRow(result, index > 0, platformCallbacks)
        }
        // Skeleton placeholders come after the real platform rows, so partial results appear above
        // rows that are still loading.
        items(sections.skeletonRows) { CompactSearchSkeletonRow() }
        // The cap notice is the last item, below any skeletons.
        if (sections.showsCapNotice) {
            item("cap-notice") {
                TangleText(
                    "Showing the top 20. Add the artist to narrow it down.",
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = spacing.lg, vertical = spacing.lg)
                        .testTag("ui-shell:compact-search:cap-notice"),
                    style = TangleDesignSystem.typography.caption,
                    color = TangleColors.Text.Neutral.tertiary,
                )
            }
        }
    }
}

@Composable
private fun CompactSearchRankingStatus(modifier: Modifier = Modifier) {
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier.fillMaxWidth()
            .padding(horizontal = spacing.lg, vertical = spacing.md)
            .testTag("ui-shell:compact-search:ranking-status"),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleSpinner(contentDescription = null)
        TangleText(
            "Digging for the best match\u2026",
            style = TangleDesignSystem.typography.body,
            color = TangleColors.Text.Neutral.secondary,
        )
    }
}

/**
 * The same string serves as both the lazy item key and the header's test tag. Each call must
 * therefore pass a key that no other item in the list uses.
 */
private fun LazyListScope.compactSearchSectionHeader(
    title: String,
    key: String,
    actionLabel: String?,
    actionTestTag: String,
    onAction: () -> Unit,
) {
    item(key) {
        CompactSectionHeader(title, Modifier.testTag(key), actionLabel, onAction, actionTestTag)
    }
}

@Composable
internal fun CompactSearchResultRow(result: SearchResultRowUiModel, showDivider: Boolean, callbacks: SearchCallbacks) {
    CompactSearchRowFrame(
        showDivider = showDivider,
        onClickLabel = "Save, play or open",
        onClick = { callbacks.onResultClick(result.resultKey) },
        testTag = CompactSearchKeys.rowKey(result.resultKey),
        artwork = {
            CompactSearchArtwork(
                result.title,
                result.canPlay,
                result.isPlaying,
                result.hasLoadingPlatform,
                result.artUrl != null,
                { callbacks.onAction(CompactSearchAction.TogglePreview(result.resultKey)) },
                CompactSearchKeys.artworkKey(result.resultKey),
                CompactSearchKeys.playingKey(result.resultKey),
            ) { artworkModifier ->
                val artworkUrl = result.artUrl
                if (artworkUrl != null) {
                    callbacks.resultArtwork(artworkUrl, artworkModifier)
                } else {
                    CompactSearchArtworkPlaceholder(artworkModifier)
                }
            }
        },
        lines = listOf(result.title, result.artist, result.album),
        sourceKinds = result.sourceKinds,
        sourcesTestTag = CompactSearchKeys.sourcesKey(result.resultKey),
    )
}

@Composable
fun CompactLibraryTrackResultRow(
    track: SearchLibraryRowUiModel,
    showDivider: Boolean,
    onOpen: () -> Unit,
    onTogglePlayback: () -> Unit,
    artwork: @Composable (Modifier) -> Unit,
) {
    CompactSearchLibraryRow(
        track,
        showDivider,
        SearchCallbacks(
            { action -> if (action is CompactSearchAction.ToggleLibraryPlayback) onTogglePlayback() },
            {},
            { onOpen() },
            { _, artworkModifier -> CompactSearchArtworkPlaceholder(artworkModifier) },
            { _, artworkModifier -> artwork(artworkModifier) },
        ),
    )
}

@Composable
internal fun CompactSearchLibraryRow(track: SearchLibraryRowUiModel, showDivider: Boolean, callbacks: SearchCallbacks) {
    CompactSearchRowFrame(
        showDivider = showDivider,
        onClickLabel = "Show details",
        onClick = { callbacks.onLibraryTrackClick(track.trackId) },
        testTag = CompactSearchKeys.libraryRowKey(track.trackId),
        artwork = {
            CompactSearchArtwork(
                track.title,
                track.canPlay,
                track.isPlaying,
                track.isLoading,
                track.hasArt,
                { callbacks.onAction(CompactSearchAction.ToggleLibraryPlayback(track.trackId)) },
                CompactSearchKeys.libraryArtworkKey(track.trackId),
                CompactSearchKeys.playingKey("library:" + track.trackId),
            ) { artworkModifier ->
                if (track.hasArt) {
                    // hasArt decides between the caller's artwork and the placeholder, and also
                    // picks the overlay tint in CompactSearchArtwork.
                    callbacks.libraryArtwork(track.trackId, artworkModifier)
                } else {
                    CompactSearchArtworkPlaceholder(artworkModifier)
                }
            }
        },
        lines = listOf(track.title, track.artist),
        sourceKinds = track.sourceKinds,
        sourcesTestTag = CompactSearchKeys.sourcesKey("library:" + track.trackId),
    )
}

@Composable
private fun CompactSearchRowFrame(
    showDivider: Boolean,
    onClickLabel: String,
    onClick: () -> Unit,
    testTag: String,
    artwork: @Composable () -> Unit,
    lines: List<String>,
    sourceKinds: List<SourceKind>,
    sourcesTestTag: String,
) {
    val spacing = TangleDesignSystem.spacing
    // A private interaction source with indication = null replaces the ripple with the pressed
    // background colour, which is read through collectIsPressedAsState.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Column(
        Modifier.fillMaxWidth()
            .background(if (isPressed) TangleColors.Background.Neutral.surfaceHover else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = onClickLabel,
                role = Role.Button,
                onClick = onClick,
            )
            .testTag(testTag),
    ) {
        if (showDivider) {
            CompactSearchRowDivider()
        }
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = RowMinHeight)
                .padding(spacing.lg, spacing.sm, spacing.lg, spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            artwork()
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(spacing.xsmall)) {
                // Empty strings are removed before indexing, so styles follow the visible
                // position. For example, with an empty artist, the album becomes index 1 and gets
                // the secondary colour. Only index 0 uses the item-title style.
                lines.filter { it.isNotEmpty() }.forEachIndexed { index, line ->
                    val style = if (index == 0) {
                        TangleDesignSystem.typography.itemTitle
                    } else {
                        TangleDesignSystem.typography.caption
                    }
                    val color = when (index) {
                        0 -> TangleColors.Text.Neutral.primary
                        1 -> TangleColors.Text.Neutral.secondary
                        else -> TangleColors.Text.Neutral.tertiary
                    }
                    TangleText(
                        line,
                        style = style,
                        color = color,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            CompactSearchSourceIcons(sourceKinds, Modifier.testTag(sourcesTestTag))
        }
    }
}

/**
 * Drawn inside the row's column above its content, so it appears only on rows the caller marks
 * with showDivider.
 */
@Composable
private fun CompactSearchRowDivider() {
    val spacing = TangleDesignSystem.spacing
    // Inset so the divider starts where the row text begins.
    Box(
        Modifier.fillMaxWidth()
            .padding(start = spacing.lg + ArtworkSize + spacing.md)
            .height(TangleDesignSystem.strokes.hairline)
            .background(TangleColors.Border.Neutral.divider)
            .testTag("ui-shell:compact-search:row-divider"),
    )
}

@Composable
private fun CompactSearchArtwork(
    title: String,
    canPlay: Boolean,
    isPlaying: Boolean,
    isLoading: Boolean,
    hasArtwork: Boolean,
    onClick: () -> Unit,
    testTag: String,
    overlayTestTag: String,
    content: @Composable (Modifier) -> Unit,
) {
    // Loading takes precedence over playing. A row that is both loading and playing is described
    // as "Loading " plus the title.
    val actionDescription = if (isLoading) "Loading " + title else if (isPlaying) "Pause " + title else "Play " + title
    val showOverlay = isPlaying || isLoading
    // When the track cannot play, the box gets no click handler and no button semantics. Taps on
    // the artwork then reach the row's own click instead.
    val clickModifier = if (canPlay) {
        Modifier.tangleClickable(onClick = onClick).semantics {
            contentDescription = actionDescription
            role = Role.Button
        }
    } else {
        Modifier
    }
    Box(
        Modifier.size(ArtworkSize)
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .then(clickModifier)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // Under an overlay the artwork is dimmed to 0.2 alpha, so the spinner or animation stands
        // out.
        content(Modifier.fillMaxSize().alpha(if (showOverlay) 0.2f else 1f))
        if (showOverlay) {
            Box(
                Modifier.fillMaxSize()
                    .background(
                        if (hasArtwork) {
                            TangleColors.Background.Brand.selected.copy(alpha = 0.55f)
                        } else {
                            Color.Black.copy(alpha = 0.55f)
                        },
                    )
                    .testTag(overlayTestTag),
                contentAlignment = Alignment.Center,
            ) {
                // Loading shows a spinner. Otherwise the overlay is only shown while playing, and
                // it shows the animated blob.
                if (isLoading) {
                    TangleSpinner(contentDescription = null)
                } else {
                    DancingBlob(true, null, true, Color.Unspecified, Modifier.size(32.dp))
                }
            }
        }
    }
}

@Composable
fun CompactSearchArtworkPlaceholder(modifier: Modifier = Modifier) {
    Box(
        modifier.background(TangleColors.Background.Neutral.surfaceSubtle),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(
            AppIcons.musicNote(),
            null,
            Modifier.size(28.dp),
            tint = TangleColors.Icon.Neutral.tertiary,
        )
    }
}

@Composable
private fun CompactSearchSourceIcons(sourceKinds: List<SourceKind>, modifier: Modifier = Modifier) {
    // With no source kinds, nothing is emitted, so the row keeps no empty spacing for icons.
    if (sourceKinds.isEmpty()) {
        return
    }
    val spacing = TangleDesignSystem.spacing
    Row(
        modifier.semantics {
            // The accessibility description names every source, including those beyond the three
            // icons that are drawn.
            contentDescription = sourceKinds.joinToString(", ") { sourceKindLabel(it) }
        },
        horizontalArrangement = Arrangement.spacedBy(spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (kind in sourceKinds.take(3)) {
            SourceKindIcon(kind, Modifier.size(IconSize))
        }
        // Sources beyond the first three are summarised as a count.
        val hiddenCount = sourceKinds.size - 3
        if (hiddenCount > 0) {
            TangleText(
                "+" + hiddenCount,
                style = TangleDesignSystem.typography.labelSmall,
                color = TangleColors.Text.Neutral.tertiary,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun CompactSearchSkeletonRow() {
    val spacing = TangleDesignSystem.spacing
    val fill = TangleColors.Background.Neutral.surfaceSubtle
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = RowMinHeight)
            .padding(horizontal = spacing.lg, vertical = spacing.sm)
            .testTag("ui-shell:compact-search:skeleton-row"),
        horizontalArrangement = Arrangement.spacedBy(spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(ArtworkSize)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                .background(fill),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
            Box(
                Modifier.fillMaxWidth(0.7f)
                    .height(12.dp)
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
                    .background(fill),
            )
            Box(
                Modifier.fillMaxWidth(0.45f)
                    .height(10.dp)
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
                    .background(fill),
            )
        }
        Box(
            Modifier.width(spacing.wide)
                .height(16.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
                .background(fill),
        )
    }
}

@Composable
private fun CompactSearchPlatformSheet(
    result: SearchResultRowUiModel,
    onAction: (CompactSearchAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    CompactBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("ui-shell:compact-search:platform-sheet"),
        header = {
            Column(
                Modifier.fillMaxWidth().padding(spacing.lg, spacing.xl, spacing.lg, spacing.sm),
                verticalArrangement = Arrangement.spacedBy(spacing.xsmall),
            ) {
                TangleText(
                    "Save, play or open",
                    style = TangleDesignSystem.typography.title,
                    color = TangleColors.Text.Neutral.primary,
                )
                TangleText(
                    listOf(result.title, result.artist).joinToString(" \u00b7 "),
                    style = TangleDesignSystem.typography.body,
                    color = TangleColors.Text.Neutral.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        content = {
            TangleGroup(Modifier.padding(spacing.lg, spacing.sm, spacing.lg, spacing.lg)) {
                // Save and play send their action and leave the sheet open, while open also
                // dismisses it. Because the rows read result.playerPlatforms directly, a source
                // list that changes while the sheet is open updates in place.
                for (source in result.playerPlatforms) {
                    InspectorSourceRow(
                        InspectorSourceRowModel(
                            source.label,
                            source.kind,
                            { onAction(CompactSearchAction.SaveSource(result.resultKey, source.key)) },
                            { onAction(CompactSearchAction.PlaySource(result.resultKey, source.key)) },
                            {
                                onAction(CompactSearchAction.OpenSource(result.resultKey, source.key))
                                onDismiss()
                            },
                            source.isHiRes,
                            source.playback,
                        ),
                        Modifier.testTag(CompactSearchKeys.sheetPlatformKey(source.key)),
                    )
                }
            }
        },
    )
}
