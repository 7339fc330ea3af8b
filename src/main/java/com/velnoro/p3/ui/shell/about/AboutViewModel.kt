package com.velnoro.p3.ui.shell.about

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.images.ImageItemFactory
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.LogicalOperator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AboutViewModel(
    private val repository: TagRepository,
    private val scope: CoroutineScope
) {

    private val state = MutableStateFlow(AboutState())
    val uiState: StateFlow<AboutState> = state.asStateFlow()

    // Bumped on loadNextPage and dismiss. The in-flight
    // load checks this before applying — a newer requestSeq means
    // the result is discarded.
    private var requestSeq = 0L

    // Bumped on refresh. Refresh increments this so any
    // in-flight refresh whose seq matches gets overtaken — the
    // newer refresh wins. Does NOT increment requestSeq so the
    // main load is not discarded.
    private var refreshSeq = 0L

    fun loadNextPage() {
        // Calls while already visible return here, so repeated calls never launch a second load.
        if (state.value.isVisible) return

        requestSeq += 1
        val current = requestSeq

        state.value = state.value.copy(
            isVisible = true,
            isArtworkLoading = state.value.artwork.isEmpty()
        )

        // Artwork from an earlier load is reused; only an empty grid triggers a fetch and the
        // loading flag.
        if (state.value.artwork.isNotEmpty()) return

        scope.launch {
            val tracks = runCatching { collectTracks() }.getOrDefault(emptyList())
            // Drop the result if dismiss or a newer loadNextPage bumped requestSeq, or the view
            // was hidden meanwhile.
            if (current != requestSeq || !state.value.isVisible) return@launch
            state.value = state.value.copy(isArtworkLoading = false, artwork = tracks)
        }
    }

    fun refresh() {
        // Refresh only when nothing is shown and nothing is loading, so it never replaces visible
        // artwork.
        if (state.value.artwork.isNotEmpty() || state.value.isArtworkLoading) return

        refreshSeq += 1
        val current = refreshSeq
        state.value = state.value.copy(isArtworkLoading = true)

        scope.launch {
            val tracks = runCatching { collectTracks() }.getOrDefault(emptyList())
            if (current != refreshSeq) return@launch
            state.value = state.value.copy(
                // Keep the previous artwork when nothing was loaded.
                // Only clear the loading flag.
                artwork = tracks.ifEmpty { state.value.artwork },
                isArtworkLoading = false
            )
        }
    }

    fun dismiss() {
        // Only the load is invalidated — refresh stays alive
        // because it is tied to refreshSeq, not requestSeq.
        requestSeq += 1
        // Only clear the loading flag when it belongs to the visible, still-empty load; otherwise
        // a refresh's flag is left as it is.
        val wasInFlight = state.value.isVisible &&
            state.value.isArtworkLoading &&
            state.value.artwork.isEmpty()
        state.value = state.value.copy(
            isVisible = false,
            isArtworkLoading = if (wasInFlight) false else state.value.isArtworkLoading
        )
    }

    fun toggleArtworkMode() {
        state.value = state.value.copy(
            artworkMode = when (state.value.artworkMode) {
                AboutArtworkMode.Library -> AboutArtworkMode.Gallery
                AboutArtworkMode.Gallery -> AboutArtworkMode.Library
            }
        )
    }

    private suspend fun collectTracks(): List<ImageItem> {
        // Insertion-ordered set drops duplicate items before shuffling.
        val collected = LinkedHashSet<ImageItem>()
        var offset = 0
        // Pages are fetched until 256 unique items exist; a page shorter than 256 means the end
        // was reached.
        while (collected.size < 256) {
            val page = repository.getTracksPage(AndFilter(emptyList(), LogicalOperator.AND), 256, offset).getOrNull().orEmpty()
            for (track in page) {
                val item = ImageItemFactory.fromTrack(track)
                if (item != null) {
                    collected.add(item)
                }
            }
            if (page.size < 256) break
            offset += page.size
        }
        // Collected can exceed 256 because a whole page is added at once, so trim after shuffling.
        return collected.shuffled().take(256)
    }
}
