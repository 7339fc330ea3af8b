package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnboardingViewModel2(
    private val repository: OnboardingSourceRepository,
    private val scope: CoroutineScope,
    private val sourcesById: MutableMap<SourceId, List<Source>> = mutableMapOf(),
    private val filesById: MutableMap<Long, Source.File> = mutableMapOf(),
    private val imageItems: MutableList<ImageItem> = mutableListOf(),
    private val mutableState: MutableStateFlow<PreviewOnboardingUiState>,
) : OnboardingActions {
    val state: StateFlow<PreviewOnboardingUiState> = mutableState.asStateFlow()

    private var collectionJob: Job? = null
    private var importJob: Job? = null
    private var retryJob: Job? = null
    private var nextId = 1L
    private var started = false

    override fun onPrevious() {
        if (state.value.cloudImport == null) return
        mutableState.update { it.copy(cloudImport = OnboardingCloudImport()) }
        scope.launch {
            // Cancellation propagates; any other failure counts as not completed.
            val completed = runCatching { repository.hasCompletedSetup() }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(false)
            if (!completed) {
                mutableState.update {
                    it.copy(cloudImport = OnboardingCloudImport(phase = OnboardingCloudImportPhase.Failed))
                }
            }
        }
    }

    override fun onNext() {
        mutableState.update { it.copy(showCombineLibrariesDialog = false) }
    }

    override fun onBack() {
        startOnce()
        val sources = visibleSources()
        if (sources.isEmpty()) return
        mutableState.update {
            it.copy(
                stage = PreviewStage.Connecting,
                currentSourceIndex = 0,
                sourceStatuses = sources.associate { source ->
                    source.id to (it.sourceStatuses[source.id] ?: PreviewSourceStatus.Pending)
                },
            )
        }
    }

    override fun onContinue() {
        val sources = visibleSources()
        val source = sources.getOrNull(state.value.currentSourceIndex) ?: return
        collectionJob?.cancel()
        retryJob?.cancel()
        updateSourceResult(source.id, PreviewSourceStatus.Skipped)
        advancePage(sources)
    }

    override fun onOpenSettings() {
        val sources = visibleSources()
        val sourceId = sources.getOrNull(state.value.currentSourceIndex)?.id ?: return
        if (!OnboardingVoucherSources.isSourceEnabled(sourceId)) return
        collectionJob?.cancel()
        mutableState.update { current ->
            current.copy(sourceStatuses = current.sourceStatuses + (sourceId to PreviewSourceStatus.Pending))
        }
    }

    override fun onDismiss() {
        repository.clearError()
    }

    override fun onSkip() {
        collectionJob?.cancel()
        retryJob?.cancel()
        if (state.value.stage == PreviewStage.Supporter) {
            val sourceCount = visibleSources().size
            val lastIndex = (sourceCount - 1).coerceAtLeast(0)
            mutableState.update {
                it.copy(stage = PreviewStage.Connecting, currentSourceIndex = lastIndex)
            }
        } else if (state.value.currentSourceIndex == 0) {
            mutableState.update {
                it.copy(stage = PreviewStage.Welcome, currentSourceIndex = 0)
            }
        } else {
            mutableState.update { current ->
                current.copy(currentSourceIndex = current.currentSourceIndex - 1)
            }
        }
    }

    override fun removeSource(id: SourceId) {
        mutableState.update { state ->
            state.copy(sourceStatuses = state.sourceStatuses + (id to PreviewSourceStatus.Connecting))
        }
        scope.launch {
            SourceStatusUpdater(id, this@OnboardingViewModel2).runSuspend(this)
        }
    }

    override fun onRetry() {
        val sources = visibleSources()
        val preview = sources.getOrNull(state.value.currentSourceIndex)
        if (preview == null) {
            loadPages(sources)
        } else {
            when (state.value.sourceStatuses[preview.id]) {
                is PreviewSourceStatus.Synced -> advanceToNext()
                is PreviewSourceStatus.Connecting -> {}
                else -> when (preview.id) {
                    SourceId.NORTHSIDE -> scope.launch { syncLockedSource() }
                    SourceId.FILE_IMPORT -> scope.launch { loadFilePages() }
                    SourceId.BANDCAMP -> scope.launch { awaitSyncResult() }
                    SourceId.REKORDBOX -> scope.launch { allItemsLoaded() }
                    SourceId.PRIMARY -> scope.launch { syncPrimarySource() }
                    SourceId.SENTRY_WEB -> restartSession()
                    else -> connectSource(preview.id)
                }
            }
        }
    }

    override fun onFinish() {
        val sources = visibleSources()
        val source = sources.getOrNull(state.value.currentSourceIndex) ?: return
        val status = state.value.sourceStatuses[source.id]
        val setup = state.value.sourceSetup[source.id] ?: OnboardingSourceSetupState()

        when {
            status is PreviewSourceStatus.NeedsContinue -> finishSource(source.id)
            status is PreviewSourceStatus.Synced -> advanceToNext()
            source.id == SourceId.BANDCAMP &&
                setup.bandcampValidatedUsername != null &&
                setup.bandcampValidatedUsername == setup.bandcampUsername.trim() -> advanceToNext()
            source.id == SourceId.REKORDBOX &&
                setup.rekordboxValidatedPath != null &&
                setup.rekordboxValidatedPath == setup.rekordboxPath -> advanceToNext()
            source.id == SourceId.NORTHSIDE && setup.fileFolders.isNotEmpty() -> {
                scope.launch { syncLockedSource() }
            }
        }
    }

    fun advanceToNext() {
        advancePage(visibleSources())
    }
}
