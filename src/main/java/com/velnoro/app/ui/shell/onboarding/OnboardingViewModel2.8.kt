package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class OnboardingViewModel2 : OnboardingActions {
    private lateinit var repository: OnboardingSourceRepository
    private lateinit var openDeviceDirectoryPicker: (String) -> Unit
    private lateinit var pendingSourceIds: LinkedHashSet<SourceId>

    private var collectionJob: Job? = null
    private var loadJob: Job? = null
    private lateinit var sourcesById: Map<SourceId, List<Source>>

    // Files by their id.
    private lateinit var filesById: Map<Long, Source.File>
    private lateinit var mutex: Mutex
    private lateinit var sourceIds: Set<SourceId>

    // Keys of image items already added, so each item is shown only once.
    private lateinit var pendingNames: LinkedHashSet<String>

    // Image items collected so far.
    private lateinit var imageItems: MutableList<ImageItem>
    private lateinit var mutableState: MutableStateFlow<OnboardingState>

    private suspend fun loadImages() {
        val sourceCount = repository.getSourceCount()
        val items =
            repository.loadPreviewImages(
                takeLimit = 64,
            )
        // Add newly loaded items, skipping duplicates, until 30 are collected
        for (item in items) {
            // The cap is checked before each add, so imageItems never exceeds 30 even when more
            // than 30 of the 64 loaded items are new.
            if (imageItems.size >= 30) break
            val name = OnboardingMappings.describeItem(item)
            // LinkedHashSet.add returns false for a name already seen, so an item whose
            // describeItem key repeats is skipped, even when it arrives in a later load.
            if (pendingNames.add(name)) imageItems.add(item)
        }
        // Publishes a copy of the list, so later additions to imageItems do not change state that
        // was already emitted.
        mutableState.update { state -> state.copy(tracksSoFar = sourceCount, artwork = imageItems.toList()) }
    }

    private val visibleSources: List<PreviewSource>
        get() = state.value.sources.filter { it.id in state.value.selected }

    /**
     * Null when the index is past the end of the visible sources, including when none are
     * selected.
     */
    private val currentSourceId: SourceId?
        get() = visibleSources.getOrNull(state.value.currentSourceIndex)?.id
}
