package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.domain.status.OnboardingStatus
import com.velnoro.p3.platform.auth.AuthSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class OnboardingViewModel(
    items: List<PreviewSource>,
    private val syncRoot: FileImporter,
    private val scope: CoroutineScope,
    analyticsEnabled: Boolean = true,
    defaultName: String = PreferencesRepository.defaultRekordboxPath(),
    isCloudConnected: Flow<Boolean> = flowOf(false),
    membershipFlowEnabled: Boolean = false,
    private val messageSink: (String) -> Unit = {},
    private val savedState: DialogController? = null,
) : OnboardingActions {

    // connectedSources and the set below are LinkedHashSets, so iteration follows insertion order
    // and duplicates are dropped.
    private val mutex = Mutex()
    private val connectedSources = LinkedHashSet<SourceId>()

    private val sourcesById = mutableMapOf<SourceId, List<Source>>()
    private val filesById = mutableMapOf<Long, Source.File>()
    private val pendingNames = LinkedHashSet<String>()
    private val imageItems = mutableListOf<ImageItem>()

    private var importJob: Job? = null
    private var loadJob: Job? = null
    private var collectionJob: Job? = null
    private var retryJob: Job? = null
    private var nextId = 1L
    private var excludedSourceIds = emptySet<SourceId>()
    private var started = false

    private val mutableState: MutableStateFlow<OnboardingState> = MutableStateFlow(
        value = OnboardingState(
            sources = items,
            sourceSetup = items.associate { src ->
                src.id to OnboardingFormState(
                    rekordboxPath = if (src.id == SourceId.Rekordbox) defaultName else "",
                )
            },
            canOpenFileFolder = syncRoot.isSyncing(),
            itunesExportRequired = syncRoot.isOffline(),
            analyticsEnabled = analyticsEnabled,
            membershipFlowEnabled = membershipFlowEnabled,
            hasFailed = syncRoot.hasFailed(),
            systemPromptSources = SourceId.entries
                .filterTo(LinkedHashSet()) { src -> syncRoot.isSourceLocked(src) },
            inAppSignInSources = SourceId.entries
                .filterTo(LinkedHashSet()) { src -> syncRoot.isSourceRemovable(src) },
        ),
    )
    private val state = mutableState.asStateFlow()

    init {
        scope.launch {
            isCloudConnected.collectCloudImport(
                state = state,
                onPending = { job -> collectionJob = job },
            )
        }
        // Only the newest change from the importer is processed; older work is cancelled.
        scope.launch {
            syncRoot.changes()!!.collectLatest {
                refreshSources()
            }
        }
    }

    override fun getState(): StateFlow<OnboardingState> = state

    fun authSessionFor(scope: CoroutineScope): AuthSession? = syncRoot.createAuthSession(scope)

    override fun selectSource(id: SourceId) {
        // Read before the update so the result is cleared only when this call actually removed the
        // id, not when it was already absent.
        val wasSelected = id in state.value.selected
        mutableState.update { current ->
            val source = current.sources.firstOrNull { it.id == id }
            // Unknown or unavailable sources leave state untouched, so the toggle is a no-op for
            // them.
            if (source == null || !source.isAvailable()) {
                current
            } else {
                val next = current.selected.toMutableSet()
                (if (id !in next) next.add(id) else next.remove(id))
                current.copy(selected = next)
            }
        }
        // Clears the stored result only on a selected-to-deselected transition, never on
        // selecting.
        if (wasSelected && id !in state.value.selected) {
            updateSourceResult(id, null)
        }
    }

    override fun setLoading(value: Boolean) {
        mutableState.update { it.copy(analyticsEnabled = value) }
        syncRoot.setSyncEnabled(value)
    }

    fun setShowAdvanced(value: Boolean) {
        mutableState.update { it.copy(analyticsEnabled = value) }
    }

    override fun onImport() {
        scope.launch {
            when (syncRoot.getNextStep()) {
                // Only Ready advances. Pending and Idle are deliberate no-ops, so repeated taps
                // while pending do nothing.
                OnboardingStatus.Ready -> syncRoot.proceed()
                OnboardingStatus.Pending, OnboardingStatus.Idle -> Unit
            }
        }
    }

    override fun onCancel() {
        mutableState.update { current ->
            current.copy(
                cancelRequested = true,
                dismissRequested = true,
            )
        }
    }

    override fun onSignIn(
        name: String,
        alreadySignedIn: Boolean,
        onFinished: () -> Unit,
        email: String?,
        avatarUrl: String?,
    ) {
        val signedIn = AccountState.SignedIn(name, email, avatarUrl)
        // An existing session goes straight to SignedIn. finishSignIn is skipped, so onFinished is
        // not invoked on this path.
        if (alreadySignedIn) {
            mutableState.update { it.copy(scanStatus = signedIn) }
            return
        }
        mutableState.update { it.copy(scanStatus = AccountState.SigningIn(name)) }
        // Stage and membership flag are read before launching, so finishSignIn sees the values at
        // tap time even if state changes before the coroutine runs.
        val fromWelcome = state.value.stage == PreviewStage.Welcome
        val membershipFlow = state.value.membershipFlowEnabled
        scope.launch {
            finishSignIn(membershipFlow, signedIn, onFinished, fromWelcome, email)
        }
    }

    fun useDemoAccount(importNow: Boolean) {
        val demo = AccountState.SignedIn("Demo account", "demo@example.invalid")
        mutableState.update { it.copy(scanStatus = demo) }
        if (importNow) {
            startImport(sourcesToImport(), true)
        }
    }

    fun completeSignIn(name: String, email: String?, avatarUrl: String?) {
        // A sign-in is already in progress.
        if (state.value.scanStatus is AccountState.SigningIn) {
            return
        }
        val signedIn = AccountState.SignedIn(name, email, avatarUrl)
        // SigningIn is set synchronously before launching, so a second call hits the guard above
        // instead of starting another import.
        mutableState.update { it.copy(scanStatus = AccountState.SigningIn(name)) }
        scope.launch {
            val alreadySynced = try {
                Result.success(syncRoot.isAlreadySynced())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // A failed check counts as not synced and falls through to a fresh import.
            if (alreadySynced.getOrDefault(false)) {
                resetWithStatus(signedIn)
            } else {
                mutableState.update { it.copy(scanStatus = signedIn) }
                startImport(sourcesToImport(), true)
            }
        }
    }

    private fun resetWithStatus(status: AccountState.SignedIn) {
        // Earlier loaders and pollers are cancelled first so they cannot write over the reset
        // state below.
        loadJob?.cancel()
        retryJob?.cancel()
        excludedSourceIds = emptySet()
        mutableState.update { current ->
            current.copy(
                stage = PreviewStage.Completion,
                sourceStatuses = emptyMap(),
                cloudImport = CloudImportState(),
                scanStatus = status,
            )
        }
        // Both children are launched inside retryJob, so cancelling retryJob also stops the
        // loaders and the poll loop.
        retryJob = scope.launch {
            launch { loadCloudSources() }
            launch { watchCloudImport() }
            // Poll once a second until the cloud import reports it is ready.
            while (isActive && mutableState.value.cloudImport?.phase != OnboardingCloudImportPhase.Ready) {
                refreshCloudImport()
                // The delay follows the refresh, so the first refresh runs immediately. The
                // interval is 1000 ms.
                delay(1000L)
            }
        }
    }
}
