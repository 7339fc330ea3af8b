/*
 * Drives a preview onboarding flow kept as one immutable PreviewOnboardingUiState inside a
 * MutableStateFlow: each action reads the current snapshot and writes a modified copy through
 * update, and callers observe the read-only state. Selected sources are walked one at a time
 * through currentSourceIndex; actions on the current source change its status or setup, and
 * onContinue and completeCurrentSource move the index on through advanceTo. Once the index passes
 * the last selected source, launchFlow either shows the Supporter stage or switches to Completion
 * and simulates imports that raise tracksReviewed. Timed work runs on the injected scope, so other
 * actions can change state between its delays.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the onboarding [state] and implements [OnboardingActions] by mutating it.
 */
class OnboardingViewModel(
    sources: List<PreviewSource>,
    private val scope: CoroutineScope,
    membershipFlowEnabled: Boolean = false,
) : OnboardingActions {

    private val _state = MutableStateFlow(
        PreviewOnboardingUiState(
            sources = sources,
            membershipFlowEnabled = membershipFlowEnabled,
        ),
    )

    override val state: StateFlow<PreviewOnboardingUiState> = _state.asStateFlow()

    /**
     * Keeps the order of the sources list, not the order of selection, so every index-based lookup
     * below follows the list.
     */
    private val selectedSources: List<PreviewSource>
        get() = state.value.sources.filter { it.id in state.value.selected }

    /**
     * Ids that are unknown or belong to an unavailable source leave the state unchanged; otherwise
     * add returns false for an id that is already present, and that id is removed instead, which
     * makes this a toggle.
     */
    override fun toggleSource(id: SourceId) = _state.update { s ->
        val source = s.sources.find { it.id == id } ?: return@update s
        if (!source.available) return@update s
        s.copy(selected = s.selected.toMutableSet().apply { if (!add(id)) remove(id) })
    }

    override fun onOpen() = Unit

    override fun onCancel() {
        // Stage and selection stay as they are; only the login flags are raised.
        _state.update { s -> s.copy(showLogin = true, fromOnboarding = true) }
    }

    override fun setFullAccessEnabled(enabled: Boolean) {
        _state.update { s -> s.copy(fullAccessEnabled = enabled) }
    }

    override fun onBack() {
        // Follows the order in which the sources were selected.
        val selected = _state.value.selected.mapNotNull { id -> _state.value.sources.find { it.id == id } }
        // With nothing selected the stage does not change.
        if (selected.isEmpty()) return
        // Restarts the walk at the first source and drops earlier statuses, so every selected
        // source is Pending again.
        _state.update { s ->
            s.copy(
                stage = PreviewStage.Connecting,
                currentSourceIndex = 0,
                sourceStatuses = selected.associate { it.id to PreviewSourceStatus.Pending },
            )
        }
    }

    override fun onContinue() {
        val selected = selectedSources
        val current = selected.getOrNull(_state.value.currentSourceIndex) ?: return
        // A Skipped status survives into launchFlow, which leaves that source out of the simulated
        // import.
        _state.update { it.copy(sourceStatuses = it.sourceStatuses + (current.id to PreviewSourceStatus.Skipped)) }
        advanceTo(selected)
    }

    override fun onOpenSettings() {
        val selected = selectedSources
        val current = selected.getOrNull(_state.value.currentSourceIndex) ?: return
        // Resets the current source to Pending and clears any Bandcamp check in progress, so a
        // pending onRetry check finds the status no longer Connecting and stops.
        _state.update { s ->
            val setup = s.sourceSetup[current.id] ?: SourceSetup()
            s.copy(
                sourceStatuses = s.sourceStatuses + (current.id to PreviewSourceStatus.Pending),
                sourceSetup = s.sourceSetup + (current.id to setup.copy(
                    bandcampCheckError = null,
                    bandcampChecking = false,
                )),
            )
        }
    }

    override fun onSkip() {
        if (_state.value.stage == PreviewStage.Supporter) {
            // coerceAtLeast keeps the index at 0 when nothing is selected, instead of -1.
            val lastIndex = (selectedSources.size - 1).coerceAtLeast(0)
            _state.update { it.copy(stage = PreviewStage.Connecting, currentSourceIndex = lastIndex) }
            return
        }
        // Stepping back from the first source returns to Welcome and clears all statuses; from any
        // later source it only moves the index back by one.
        if (_state.value.currentSourceIndex == 0) {
            _state.update { state ->
                state.copy(
                    stage = PreviewStage.Welcome,
                    currentSourceIndex = 0,
                    sourceStatuses = emptyMap(),
                )
            }
        } else {
            _state.update { state -> state.copy(currentSourceIndex = state.currentSourceIndex - 1) }
        }
    }

    /** Connects a source: Connecting, then Importing, then Synced with its tracks counted. */
    override fun connectSource(id: SourceId) {
        // No guard against repeat calls: each call starts its own coroutine, and each adds 800 to
        // tracksReviewed when it reaches Synced.
        _state.update { it.copy(sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.Connecting)) }
        scope.launch {
            delay(650)
            _state.update { it.copy(sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.Importing)) }
            delay(650)
            _state.update {
                it.copy(
                    sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.Synced),
                    tracksReviewed = it.tracksReviewed + 800,
                )
            }
        }
    }

    override fun onRetry() {
        scope.launch {
            val selected = selectedSources
            // An index past the end of the selection means the walk is over, so the flow is
            // finished with the whole selection.
            val current = selected.getOrNull(_state.value.currentSourceIndex) ?: run {
                // No active source: complete with the full selection.
                launchFlow(selected)
                return@launch
            }

            if (current.id == SourceId.LOCAL_FILES) {
                completeCurrentSource()
                return@launch
            }

            // Bandcamp re-runs the account check, then finishes the source.
            if (current.id == SourceId.BANDCAMP) {
                // Snapshot taken before the delay; it is used again only when the setup entry is
                // gone by then.
                val checked = _state.value.sourceSetup[current.id] ?: SourceSetup()
                _state.update { state ->
                    state.copy(
                        sourceStatuses = state.sourceStatuses + (current.id to PreviewSourceStatus.Connecting),
                        sourceSetup = state.sourceSetup + (current.id to checked.copy(bandcampChecking = true, bandcampCheckError = null)),
                    )
                }
                delay(650)
                // If another action moved the source off Connecting during the delay, the check is
                // dropped without writing its result.
                if (_state.value.sourceStatuses[current.id] !is PreviewSourceStatus.Connecting) return@launch
                _state.update { state ->
                    val setup = state.sourceSetup[current.id] ?: checked
                    state.copy(
                        sourceSetup = state.sourceSetup + (current.id to setup.copy(
                            connectedBandcampId = setup.bandcampDraft.trim(),
                            bandcampChecking = false,
                        )),
                    )
                }
                completeCurrentSource()
                return@launch
            }

            // Any other source reconnects: show Connecting, then finish it.
            if (_state.value.sourceStatuses[current.id] is PreviewSourceStatus.Connecting) return@launch
            _state.update { it.copy(sourceStatuses = it.sourceStatuses + (current.id to PreviewSourceStatus.Connecting)) }
            delay(650)
            if (_state.value.sourceStatuses[current.id] !is PreviewSourceStatus.Connecting) return@launch
            completeCurrentSource()
        }
    }

    override fun onFinish() {
        val selected = selectedSources
        val current = selected.getOrNull(_state.value.currentSourceIndex) ?: return
        val currentId = current.id
        val status = _state.value.sourceStatuses[currentId]
        // Pending, Connecting, Importing, Skipped, a missing status and any other status are
        // ignored, so Finish has no effect until the source is ready.
        when (status) {
            is PreviewSourceStatus.NeedsContinue,
            is PreviewSourceStatus.Synced -> completeCurrentSource()
            else -> Unit
        }
    }

    /** Marks the current source as synced (if there is one) and moves on. */
    fun completeCurrentSource() {
        val selected = selectedSources
        val current = selected.getOrNull(_state.value.currentSourceIndex)
        if (current != null) {
            _state.update { it.copy(sourceStatuses = it.sourceStatuses + (current.id to PreviewSourceStatus.Synced)) }
        }
        advanceTo(selected)
    }

    override fun onRequestPermission() {
        // Only acts on the Supporter stage: completes with the full selection and skips the membership gate.
        if (_state.value.stage != PreviewStage.Supporter) return
        // Skipping the gate means launchFlow goes directly to Completion instead of returning to
        // Supporter.
        launchFlow(selectedSources, skipMembershipFlow = true)
    }

    override fun onPathSelected(path: String) {
        val selected = selectedSources
        val current = selected.getOrNull(_state.value.currentSourceIndex) ?: return
        val id = current.id ?: return
        // The path is stored as the Bandcamp draft of whichever source is current, and any earlier
        // check error is cleared.
        _state.update { s ->
            val setup = s.sourceSetup[id] ?: SourceSetup()
            s.copy(sourceSetup = s.sourceSetup + (id to setup.copy(
                bandcampDraft = path,
                bandcampCheckError = null,
            )))
        }
    }

    override fun showError(username: String?, message: String?, detail: String?) {
        // Always targets the Bandcamp entry, whatever source is current, and marks it Synced.
        _state.update { s ->
            val setup = s.sourceSetup[SourceId.BANDCAMP] ?: SourceSetup()
            // A null username keeps the stored id; a non-null one replaces it after trimming.
            val newId = username?.trim() ?: setup.connectedBandcampId
            s.copy(
                sourceStatuses = s.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Synced),
                sourceSetup = s.sourceSetup + (SourceId.BANDCAMP to setup.copy(
                    fullAccessConnected = setup.fullAccessConnected || !message.isNullOrBlank(),
                    connectedBandcampId = newId,
                )),
            )
        }
    }

    override fun onFolderChosen(folder: String) {
        val selected = selectedSources
        val current = selected.getOrNull(_state.value.currentSourceIndex) ?: return
        val id = current.id ?: return
        _state.update { s ->
            val setup = s.sourceSetup[id] ?: SourceSetup()
            s.copy(sourceSetup = s.sourceSetup + (id to setup.copy(rekordboxPath = folder, rekordboxError = null)))
        }
    }

    override fun onFilesSelected(files: List<String>) {
        val selected = selectedSources
        val current = selected.getOrNull(_state.value.currentSourceIndex) ?: return
        val id = current.id ?: return
        _state.update { s ->
            val setup = s.sourceSetup[id] ?: SourceSetup()
            // New ids continue from the highest existing one, for example ids 3 and 7 give 8; with
            // no folders the first id is 1.
            val nextId = (setup.folders.maxOfOrNull { it.id } ?: 0L) + 1L
            s.copy(sourceSetup = s.sourceSetup + (id to setup.copy(
                folders = OnboardingVoucherSources.mergeLocalSources(setup.folders, files, nextId),
            )))
        }
    }

    override fun onRemove(folderId: Long) {
        val selected = selectedSources
        val current = selected.getOrNull(_state.value.currentSourceIndex) ?: return
        val id = current.id ?: return
        _state.update { s ->
            val setup = s.sourceSetup[id] ?: SourceSetup()
            // An id that matches no folder leaves the list as it was.
            s.copy(sourceSetup = s.sourceSetup + (id to setup.copy(folders = setup.folders.filter { it.id != folderId })))
        }
    }

    override fun onOpenFolder(folderId: Long) = Unit

    override fun setOnComplete(callback: () -> Unit) {
        // The callback runs at once and is not stored.
        callback()
    }

    // ---- Shared flow mechanics ----------------------------------------------
    /** Advances to the next selected source, or completes once none are left. */
    private fun advanceTo(selected: List<PreviewSource>) {
        // Example with three selected sources: at index 1 the index becomes 2; at index 2, next is
        // 3, which reaches the size, so the flow launches and the index stays at 2.
        val next = _state.value.currentSourceIndex + 1
        when {
            next >= selected.size -> launchFlow(selected)
            else -> _state.update { it.copy(currentSourceIndex = next) }
        }
    }

    /**
     * Shows the Supporter gate when the membership flow is on and not skipped.
     * Otherwise switches to [PreviewStage.Completion], keeps skipped sources as they
     * are and imports the rest one after another with a simulated track count.
     */
    private fun launchFlow(selected: List<PreviewSource>, skipMembershipFlow: Boolean = false) {
        if (_state.value.membershipFlowEnabled && !skipMembershipFlow) {
            _state.update { it.copy(stage = PreviewStage.Supporter) }
            return
        }

        val s = _state.value
        // Skipped entries are kept even for ids outside the given selection, while every other
        // earlier status is replaced below.
        val skipped = s.sourceStatuses.filterValues { it is PreviewSourceStatus.Skipped }
        val flowed = selected.filterNot { it.id in skipped }

        // tracksReviewed restarts at 0 here, so the animation that follows counts only this
        // import.
        _state.update {
            it.copy(
                stage = PreviewStage.Completion,
                sourceStatuses = skipped + flowed.associate { src ->
                    src.id to PreviewSourceStatus.Importing
                },
                tracksReviewed = 0,
            )
        }

        // One coroutine imports the sources in order, so each finishes before the next begins.
        scope.launch {
            flowed.forEachIndexed { index, source ->
                // Sources at even positions show a partial progress status halfway through.
                if (index % 2 == 0) {
                    animateProgress(240, durationMs = 650)
                    _state.update { cur ->
                        cur.copy(
                            sourceStatuses = cur.sourceStatuses + (source.id to PreviewSourceStatus.Progress(240, 800, true)),
                        )
                    }
                    animateProgress(560, durationMs = 650)
                } else {
                    animateProgress(800, durationMs = 1300)
                }

                _state.update { cur ->
                    cur.copy(
                        sourceStatuses = cur.sourceStatuses + (source.id to PreviewSourceStatus.Synced),
                    )
                }
            }
        }
    }

    @Suppress("MagicNumber")
    private suspend fun animateProgress(target: Int, durationMs: Long) {
        val steps = 8
        // Integer division rounds the step down, for example 650 / 8 = 81 ms, so a run takes 648
        // ms rather than 650.
        val stepDelay = durationMs / steps
        var emitted = 0
        repeat(steps) { i ->
            delay(stepDelay)
            // The last step computes target * 8 / 8, so the increments always add up to exactly
            // target; for target 240 each step adds 30.
            val cumulative = target * (i + 1) / steps
            val increment = cumulative - emitted
            emitted = cumulative
            // With small targets some steps round to no change, for example target 3 gives 0, 0,
            // 1, 1, 1, 2, 2, 3, and those steps skip the update.
            if (increment > 0) _state.update { it.copy(tracksReviewed = it.tracksReviewed + increment) }
        }
    }
}
