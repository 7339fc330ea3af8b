/*
 * Runs a first-run onboarding flow whose whole screen state lives in one MutableStateFlow of
 * PreviewOnboardingUiState. The user toggles sources, then steps through one Connecting page per
 * selected source in the order of visibleSources. Each source kind has its own connect path: a
 * folder import, a library fetch, a credential check or an observed auth state. Every path reports
 * back by writing sourceStatuses and sourceSetup and then calling advanceToNext. After the last
 * page, loadPages switches to the Completion stage and starts SourceLoadLambda, while importJob
 * keeps collecting repository.getSyncStates() so statuses follow the importer. Attached sources
 * are held in sourcesById and filesById, which the shown callers change only inside
 * mutex.withLock.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.app.ui.screens.sources.FileSourceType
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.domain.status.OnboardingStatus
import com.velnoro.p3.logging.AppLogger
import com.velnoro.app.BrowserLauncher
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.p3.data.file.pickFolder
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.tangle.platform.AuthState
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
import kotlinx.coroutines.sync.withLock

/**
 * The first run's onboarding: the sources the user picks are connected one page at a time through
 * [repository], then imported while the track counter runs, and the finish leads to the Library.
 */
internal class OnboardingViewModel2(
    items: List<PreviewSource>,
    internal val repository: OnboardingSourceRepository,
    private val scope: CoroutineScope,
    analyticsEnabled: Boolean = true,
    defaultName: String = PreferencesRepository.defaultRekordboxPath(),
    isCloudConnected: Flow<Boolean> = flowOf(false),
    membershipFlowEnabled: Boolean = false,
    private val messageSink: (String) -> Unit = {},
    private val savedState: OnboardingSourcesState? = null,
) : OnboardingActions {
    // Serialises changes to sourcesById and filesById together with the repository calls that add
    // or delete sources, so folder imports, removals, loads and unloads run one at a time and
    // never interleave.
    internal val mutex = Mutex()
    // Insertion-ordered set of ids that reached a connected or synced state; updateSourceResult
    // removes an id again when the source is deselected or skipped.
    private val connectedSources = LinkedHashSet<SourceId>()

    // Sources attached per SourceId; loadSource treats a non-empty list as already loaded and
    // returns true, and unloadSource deletes every listed source through the repository.
    private val sourcesById = mutableMapOf<SourceId, List<Source>>()
    // Keyed by the OnboardingFileFolder id, not by the source id, so importFile can tell that a
    // listed folder was already attached and removeFileFolder can find the source to delete.
    private val filesById = mutableMapOf<Long, Source.File>()
    // describeItem names of artwork already taken; a false result from add marks a duplicate,
    // which loadImages skips.
    private val pendingNames = LinkedHashSet<String>()
    // Artwork collected across loadImages calls, capped at 30 and published as a copy.
    private val imageItems = mutableListOf<ImageItem>()

    // Collector of repository.getSyncStates(); startObserving only starts a new one when this one
    // is not active, and setOnComplete cancels it.
    private var importJob: Job? = null
    // Running SourceLoadLambda from loadPages; it is cancelled before being replaced, and also by
    // resetWithStatus and setOnComplete.
    internal var loadJob: Job? = null
    // Observer of the current page's connection (connectSource); skip, back, cancel and loadPages
    // cancel it, so at most one page is observed at a time.
    internal var collectionJob: Job? = null
    // Holds either resetWithStatus's polling work or restartSession's collector; each cancels the
    // previous one before assigning.
    private var retryJob: Job? = null
    // Id given to the next new folder entry; addFileFolders raises it to one past the highest id
    // added, e.g. new ids 3 and 4 make it 5.
    private var nextId = 1L
    // Set by loadPages to the ids it passes to SourceLoadLambda, and emptied by resetWithStatus.
    internal var excludedSourceIds = emptySet<SourceId>()
    // Guard for startOnce, so repository.reset() runs at most once per instance.
    private var started = false
    internal var signedInAccount: AccountState.SignedIn? = null
    internal var onComplete: (() -> Unit)? = null

    // Forwards to messageSink, which does nothing by default.
    internal fun onMessage(message: String) = messageSink(message)

    // Initial state: only SourceId.Rekordbox gets a prefilled path, all others an empty string;
    // the repository flags and the two filtered id sets are read once here at construction and are
    // not refreshed later.
    internal val uiState: MutableStateFlow<PreviewOnboardingUiState> = MutableStateFlow(
        value = PreviewOnboardingUiState(
            sources = items,
            sourceSetup = items.associate { src ->
                src.id to OnboardingSourceSetup(
                    rekordboxPath = if (src.id == SourceId.Rekordbox) defaultName else "",
                )
            },
            canOpenFileFolder = repository.isSyncing(),
            itunesExportRequired = repository.isOffline(),
            analyticsEnabled = analyticsEnabled,
            membershipFlowEnabled = membershipFlowEnabled,
            systemPromptSources = SourceId.entries
                .filterTo(LinkedHashSet()) { src -> repository.isSourceLocked(src.name) },
            inAppSignInSources = SourceId.entries
                .filterTo(LinkedHashSet()) { src -> repository.isSourceRemovable(src) },
        ),
    )
    // Read-only view handed to the UI; every write in this class goes through uiState.
    override val state: StateFlow<PreviewOnboardingUiState> = uiState.asStateFlow()

    init {
        // The cloud collector runs in its own coroutine on scope and keeps going until scope is
        // cancelled.
        scope.launch {
            CloudImportCollector(isCloudConnected, this@OnboardingViewModel2).runSuspend(this)
        }
        // Only the newest change from the importer is processed; older work is cancelled.
        startObserving()
    }

    // Each call asks the repository for a new controller bound to the caller's scope; the result
    // can be null.
    fun authSessionFor(scope: CoroutineScope): AuthViewModel? = repository.createAuthController(scope)

    // Flips the id in selected; ids not in sources or marked unavailable leave the state
    // untouched. Only a real deselection clears the source's status and folders and unloads what
    // it had attached.
    override fun toggleSource(id: SourceId) {
        // Read before the update so that, compared with the value afterwards, only a change from
        // selected to unselected triggers the cleanup.
        val wasSelected = id in state.value.selected
        uiState.update { current ->
            val source = current.sources.firstOrNull { it.id == id }
            if (source == null || !source.available) {
                current
            } else {
                val next = current.selected.toMutableSet()
                (if (id !in next) next.add(id) else next.remove(id))
                current.copy(selected = next)
            }
        }
        // E.g. a selected source that was toggled off: wasSelected is true and the id is gone, so
        // updateSourceResult(id, null) drops its status entry.
        if (wasSelected && id !in state.value.selected) {
            updateSourceResult(id, null)
        }
    }

    // Keeps the UI flag and the repository's sync setting in step; the state is written first,
    // then the repository.
    override fun setAnalyticsEnabled(value: Boolean) {
        uiState.update { it.copy(analyticsEnabled = value) }
        repository.setSyncEnabled(value)
    }

    fun setShowAdvanced(value: Boolean) {
        uiState.update { it.copy(analyticsEnabled = value) }
    }

    // Only a Ready status finishes onboarding; Pending and Idle leave everything as it is, and
    // nothing in the UI state changes either way.
    fun onImport() {
        scope.launch {
            when (repository.loadStatus()) {
                OnboardingStatus.Ready -> repository.finishOnboarding()
                OnboardingStatus.Pending, OnboardingStatus.Idle -> Unit
            }
        }
    }

    // Shows the login and marks it unlocked in one update, so the UI never sees one flag set
    // without the other.
    override fun unlockTangleLogin() {
        uiState.update { current ->
            current.copy(
                showLogin = true,
                tangleLoginUnlocked = true,
            )
        }
    }

    // With alreadySignedIn the account is stored and nothing else happens. Otherwise the state
    // shows CheckingLibrary and ImportRunner takes over, getting the stage and membership flag as
    // they were at sign-in and an empty string when email is null.
    fun onSignIn(
        name: String,
        alreadySignedIn: Boolean,
        onFinished: () -> Unit,
        email: String?,
        avatarUrl: String?,
    ) {
        val signedIn = AccountState.SignedIn(name, email, avatarUrl)
        if (alreadySignedIn) {
            uiState.update { it.copy(accountSession = signedIn) }
            return
        }
        uiState.update { it.copy(accountSession = AccountState.CheckingLibrary(name)) }
        // Captured before the launch so the runner sees the stage at the moment of sign-in, not
        // one reached while it was waiting to start.
        val fromWelcome = state.value.stage == PreviewStage.Welcome
        val membershipFlow = state.value.membershipFlowEnabled
        scope.launch {
            ImportRunner(membershipFlow, this@OnboardingViewModel2, signedIn, onFinished, fromWelcome, email.orEmpty()).runSuspend(this)
        }
    }

    override fun activateDemoMode() = useDemoAccount(importNow = true)

    /** Opens the system's privacy settings, where a source's media access is switched on. */
    override fun openSystemSettings() = BrowserLauncher.open("x-apple.systempreferences:com.apple.preference.security?Privacy_Media")

    // Stores a fixed demo account; with importNow the pages load at once, and force skips the
    // Supporter stage.
    fun useDemoAccount(importNow: Boolean) {
        val demo = AccountState.SignedIn("Demo account", "demo@example.invalid")
        uiState.update { it.copy(accountSession = demo) }
        if (importNow) {
            loadPages(visibleSources, force = true)
        }
    }

    // A second call while CheckingLibrary is shown is ignored. If setup was already completed the
    // flow jumps to Completion through resetWithStatus; otherwise, including when the check
    // throws, the account is stored and pages load with force.
    fun completeSignIn(name: String, email: String?, avatarUrl: String?) {
        // A sign-in is already in progress.
        if (state.value.accountSession is AccountState.CheckingLibrary) {
            return
        }
        val signedIn = AccountState.SignedIn(name, email, avatarUrl)
        uiState.update { it.copy(accountSession = AccountState.CheckingLibrary(name)) }
        scope.launch {
            // Cancellation is rethrown so cancelling scope still stops this coroutine; any other
            // failure becomes a failed Result that getOrDefault turns into false.
            val alreadySynced = try {
                Result.success(repository.hasCompletedSetup())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (alreadySynced.getOrDefault(false)) {
                resetWithStatus(signedIn)
            } else {
                uiState.update { it.copy(accountSession = signedIn) }
                loadPages(visibleSources, force = true)
            }
        }
    }

    // Used when the account already finished setup: page work is cancelled, statuses are emptied
    // and a fresh OnboardingCloudImport is shown at the Completion stage before the progress
    // collectors and polling start.
    private fun resetWithStatus(status: AccountState.SignedIn) {
        loadJob?.cancel()
        retryJob?.cancel()
        excludedSourceIds = emptySet()
        uiState.update { current ->
            current.copy(
                stage = PreviewStage.Completion,
                sourceStatuses = emptyMap(),
                cloudImport = OnboardingCloudImport(),
                accountSession = status,
            )
        }
        // The two collectors are children of retryJob, so cancelling retryJob stops them together
        // with the polling loop.
        retryJob = scope.launch {
            launch { ProgressCollectLambda(this@OnboardingViewModel2).invoke(this) }
            launch { FlowCollectLambda(this@OnboardingViewModel2).invoke(this) }
            // Poll once a second until the cloud import reports it is ready.
            while (isActive && uiState.value.cloudImport?.phase != OnboardingCloudImportPhase.Ready) {
                // The loop only ends on cancellation or once some other writer sets the phase to
                // Ready; refresh is called before each one-second wait, so the first refresh
                // happens at once.
                repository.refresh()
                delay(1000L)
            }
        }
    }

    // ---- from OnboardingViewModel2.2.kt

    override fun retryCloudRestore() {
        // Does nothing unless a cloud import is on screen; the import is reset to a fresh
        // OnboardingCloudImport before the check, and it is marked Failed when the check returns
        // false or throws.
        if (state.value.cloudImport == null) return
        uiState.update { it.copy(cloudImport = OnboardingCloudImport()) }
        scope.launch {
            // Cancellation propagates; any other failure counts as not completed.
            val completed = runCatching { repository.hasCompletedSetup() }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(false)
            if (!completed) {
                uiState.update {
                    it.copy(cloudImport = OnboardingCloudImport(phase = OnboardingCloudImportPhase.Failed))
                }
            }
        }
    }

    // Only hides the combine-libraries dialog; the stage and page index are left unchanged.
    override fun onNext() {
        uiState.update { it.copy(showCombineLibrariesDialog = false) }
    }

    // Resets the repository on the first call, then opens page 0. Statuses are rebuilt from the
    // visible sources only, keeping an existing status and defaulting to Pending; with nothing
    // selected the stage stays as it was.
    override fun startConnecting() {
        startOnce()
        val sources = visibleSources
        if (sources.isEmpty()) return
        uiState.update {
            it.copy(
                stage = PreviewStage.Connecting,
                currentSourceIndex = 0,
                sourceStatuses = sources.associate { source ->
                    source.id to (it.sourceStatuses[source.id] ?: PreviewSourceStatus.Pending)
                },
            )
        }
    }

    // Stops any running connect work, marks the source Skipped (which also removes it from
    // connectedSources, clears its folders and unloads it) and moves on; loadPages and
    // applySyncResults leave Skipped sources out later.
    override fun skipCurrentSource() {
        val sources = visibleSources
        val source = sources.getOrNull(state.value.currentSourceIndex) ?: return
        collectionJob?.cancel()
        retryJob?.cancel()
        updateSourceResult(source.id, PreviewSourceStatus.Skipped)
        advancePage(sources)
    }

    // Resetting the status to Pending is also how the suspend connect paths get cancelled: after
    // their awaited call they check that the status is still Connecting and drop their result if
    // it is not.
    override fun cancelCurrentConnection() {
        val sources = visibleSources
        val sourceId = sources.getOrNull(state.value.currentSourceIndex)?.id ?: return
        if (!isSourceEnabled(sourceId)) return
        collectionJob?.cancel()
        uiState.update { current ->
            current.copy(sourceStatuses = current.sourceStatuses + (sourceId to PreviewSourceStatus.Pending))
        }
    }

    // Only clears the repository's error; the UI state is not touched.
    override fun onDismiss() {
        repository.clearError()
    }

    // From Supporter it returns to the last source page, e.g. 3 sources give index 2, and
    // coerceAtLeast keeps it at 0 when there are none; on page 0 it returns to Welcome; otherwise
    // it goes back one page. Connect work is cancelled first in every case.
    override fun goBack() {
        collectionJob?.cancel()
        retryJob?.cancel()
        if (state.value.stage == PreviewStage.Supporter) {
            val sourceCount = visibleSources.size
            val lastIndex = (sourceCount - 1).coerceAtLeast(0)
            uiState.update {
                it.copy(stage = PreviewStage.Connecting, currentSourceIndex = lastIndex)
            }
        } else if (state.value.currentSourceIndex == 0) {
            uiState.update {
                it.copy(stage = PreviewStage.Welcome, currentSourceIndex = 0)
            }
        } else {
            uiState.update { current ->
                current.copy(currentSourceIndex = current.currentSourceIndex - 1)
            }
        }
    }

    // Shows Connecting at once, before SourceStatusUpdater runs in a new coroutine on scope.
    override fun retrySource(id: SourceId) {
        uiState.update { state ->
            state.copy(sourceStatuses = state.sourceStatuses + (id to PreviewSourceStatus.Connecting))
        }
        scope.launch {
            SourceStatusUpdater(id, this@OnboardingViewModel2).runSuspend(this)
        }
    }

    // An index past the last page means every page is done, so pages load without force and may
    // stop at Supporter. A Synced source advances, a Connecting one ignores repeated taps, and any
    // other status starts that source's own connect path.
    override fun connectCurrentSource() {
        val sources = visibleSources
        val preview = sources.getOrNull(state.value.currentSourceIndex)
        if (preview == null) {
            loadPages(sources)
        } else {
            when (state.value.sourceStatuses[preview.id]) {
                is PreviewSourceStatus.Synced -> advanceToNext()
                is PreviewSourceStatus.Connecting -> {}
                else -> when (preview.id) {
                    // Does nothing until at least one folder was added; syncLockedSource returns
                    // early on an empty list.
                    SourceId.Files -> scope.launch { syncLockedSource() }
                    SourceId.ITunes -> scope.launch { loadItunesLibrary() }
                    SourceId.Bandcamp -> scope.launch { updateProfileName() }
                    SourceId.Rekordbox -> scope.launch { syncPreferencesSource() }
                    SourceId.SpotifyCsv -> scope.launch { syncPrimarySource() }
                    // Without savedState restartSession returns at once and the status stays as it
                    // was.
                    SourceId.OpenSubsonic -> restartSession()
                    else -> connectSource(preview.id)
                }
            }
        }
    }

    // Advances only when the current input was already accepted, e.g. a validated username "dj"
    // with the input " dj " advances because the input is trimmed, while "dj2" does nothing. The
    // Rekordbox path is compared untrimmed. Files with folders reruns the import, and any other
    // case does nothing.
    override fun continueCurrentSource() {
        val sources = visibleSources
        val source = sources.getOrNull(state.value.currentSourceIndex) ?: return
        val status = state.value.sourceStatuses[source.id]
        val setup = state.value.sourceSetup[source.id] ?: OnboardingSourceSetup()

        when {
            status is PreviewSourceStatus.NeedsContinue -> finishSource(source.id)
            status is PreviewSourceStatus.Synced -> advanceToNext()
            source.id == SourceId.BANDCAMP &&
                setup.bandcampValidatedUsername != null &&
                setup.bandcampValidatedUsername == setup.bandcampUsername.trim() -> advanceToNext()
            source.id == SourceId.REKORDBOX &&
                setup.rekordboxValidatedPath != null &&
                setup.rekordboxValidatedPath == setup.rekordboxPath -> advanceToNext()
            source.id == SourceId.Files && setup.fileFolders.isNotEmpty() -> {
                scope.launch { syncLockedSource() }
            }
        }
    }

    // Advances within the current visible list; past the last page this starts loadPages.
    fun advanceToNext() {
        advancePage(visibleSources)
    }

    // ---- from OnboardingViewModel2.3.kt

    // ---------------------------------------------------------------------
    // Page navigation
    // ---------------------------------------------------------------------
    override fun continueFromSupporter() {
        // Ignored outside the Supporter stage; force makes loadPages go on to Completion instead
        // of returning to Supporter.
        if (state.value.stage != PreviewStage.Supporter) return
        loadPages(visibleSources, force = true)
    }

    // ---------------------------------------------------------------------
    // Source flow
    // ---------------------------------------------------------------------
    override fun updateRekordboxPath(message: String) {
        // Writes to whichever source owns the current page and clears its error, but keeps
        // rekordboxValidatedPath, so continueCurrentSource advances only while the new text still
        // equals the validated path.
        val id = currentSourceId ?: return
        uiState.update {
            it.copy(sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, id) {
                    sourceState ->
                sourceState.copy(rekordboxPath = message, rekordboxError = null)
            })
        }
    }

    override fun refreshITunesExport() {
        // Only runs when itunesExportRequired was set at construction; the value stored as
        // itunesExportPath is whatever repository.getCurrentAccountId() returns.
        if (!state.value.itunesExportRequired) return
        val path = repository.getCurrentAccountId()
        uiState.update { it.copy(itunesExportPath = path) }
    }

    override fun chooseITunesExport() {
        // Only on the ITunes page; a picker that throws, or returns null or a blank string, ends
        // the attempt silently.
        if (currentSourceId != SourceId.ITunes) return
        scope.launch {
            val path = runCatching { pickFolder() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return@launch
            uiState.update { it.copy(itunesExportPath = path) }
            // Connecting right away makes picking a folder both store the path and start the load.
            connectCurrentSource()
        }
    }

    override fun openMusicForITunesExport() {
        // Opens the picker only while no export path is stored; once one is set this call does
        // nothing.
        if (state.value.itunesExportPath == null) {
            chooseITunesExport()
        }
    }

    override fun updateBandcampUsername(path: String) {
        // The path parameter holds the username typed so far; editing clears bandcampError but
        // keeps the validated name, which continueCurrentSource compares against.
        val id = currentSourceId ?: return
        uiState.update {
            it.copy(sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, id) { sourceState ->
                    sourceState.copy(bandcampUsername = path, bandcampError = null)
                })
        }
    }

    // Only acts on the LocalFiles page. New entries are added to the state before the import is
    // launched, because importFile skips any item that is not in the current folder list.
    override fun addFileFolders(paths: List<String>) {
        val id = currentSourceId ?: return
        if (id != SourceId.LocalFiles) return

        val currentItems = state.value.sourceSetup[id]?.fileFolders.orEmpty()
        // Only the entries beyond the existing ones are new
        val added = mergeLocalSources(currentItems, paths, nextId)
            .drop(currentItems.size)
        // Each new entry is marked openable by asking the repository about its path.
        val newItems = added.map { it.copy(canOpen = repository.isSyncingAccount(it.path)) }
        // Nothing is written and nextId stays the same when every path was already listed.
        if (newItems.isEmpty()) return

        nextId = (newItems.maxOf { it.id } ) + 1

        uiState.update {
            it.copy(sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, id) { sourceState ->
                    sourceState.copy(fileFolders = sourceState.fileFolders + newItems)
                })
        }

        // Imports run one after another under the mutex; a folder removed before its turn is
        // skipped by importFile.
        scope.launch {
            mutex.withLock {
                newItems.forEach { item ->
                    importFile(item)
                }
            }
        }
    }

    // The entry leaves the list at once, and under the mutex the attached file source, if any, is
    // deleted; an entry never attached has no filesById entry, so nothing is deleted.
    override fun removeFileFolder(fileId: Long) {
        val id = currentSourceId ?: return
        uiState.update {
            it.copy(sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, id) { sourceState ->
                    sourceState.copy(fileFolders = sourceState.fileFolders.filter { it.id != fileId })
                })
        }

        scope.launch {
            mutex.withLock {
                filesById.remove(fileId)?.let { importSource(it) }
            }
        }
    }

    // Unknown ids on the current page are ignored; otherwise the folder's path goes to
    // repository.setActiveAccount.
    override fun openFileFolder(fileId: Long) {
        val id = currentSourceId ?: return
        val item = uiState.value.sourceSetup[id]?.fileFolders?.firstOrNull { it.id == fileId } ?: return
        repository.setActiveAccount(item.path)
    }

    // ---------------------------------------------------------------------
    // Import progress + completion
    // ---------------------------------------------------------------------
    override fun setOnComplete(onComplete: () -> Unit) {
        // The listener is handed to the repository and is not stored in this class's onComplete
        // property. Cancelling importJob stops the status collector until a later addSource or
        // importFile restarts it.
        if (state.value.cloudImport != null) {
            repository.refresh()
        }
        loadJob?.cancel()
        importJob?.cancel()
        repository.setOnCompleteListener(onComplete)
    }

    // Resets the repository once, deletes every attached source under the mutex, then restores. A
    // mapped failure kind is returned for Failed and RestartFailed for null; on success, and after
    // the awaited hasCompletedSetup call, the result depends only on repository.isLoggedIn().
    suspend fun checkRestore(path: String): RestartState {
        startOnce()
        unloadAllSources()
        when (val result = repository.restoreBackup(path)) {
            RestoreResult.RestoreSuccess -> repository.hasCompletedSetup()
            is RestoreResult.Failed ->
                return RestartState.Failed(OnboardingMappings.restoreFailureKind(result.failure))
            null -> return RestartState.RestartFailed
        }

        return if (repository.isLoggedIn()) {
            RestartState.SuccessRestarting
        }
        else {
            RestartState.RestartFailed
        }
    }

    // Same login check as checkRestore's last step, without restoring or unloading anything.
    fun restoreStatus(): RestartState {
        return if (repository.isLoggedIn()) {
            RestartState.SuccessRestarting
        }
        else {
            RestartState.RestartFailed
        }
    }

    // Both startConnecting and checkRestore call this, so whichever runs first resets the
    // repository and later calls do nothing.
    private fun startOnce() {
        if (started) return
        started = true
        repository.reset()
    }

    // ---- from OnboardingViewModel2.4.kt

  private fun connectSource(id: SourceId) {
    // A source that is already Connected is only asked to continue and no observer starts.
    // Otherwise the page shows Connecting, clears its permission-off mark, observes the source's
    // auth state and asks the repository to prepare it.
    repository.pinSource(id)
    if (repository.getSourceState(id) is AuthState.Connected) {
      // Already connected: ask the user to continue.
      uiState.update {
        it.copy(sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.NeedsContinue))
      }
    } else {
      uiState.update {
        it.copy(
          sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.Connecting),
          permissionOffSources = it.permissionOffSources - id,
        )
      }
      val existing = (repository.getSourceState(id) as? AuthState.Session)
        ?.takeIf { it.isValid }
      val needSignIn = existing == null
      // collectLatest drops the handling of an older state as soon as a newer one arrives.
      collectionJob?.cancel()
      collectionJob = scope.launch {
        repository.observeSource(id).collectLatest { sourceState ->
          when (sourceState) {
            // A session that ran out asks the user to sign in again on the source's page.
            AuthState.AuthExpired -> Unit
            AuthState.Waiting -> {
              uiState.update {
                it.copy(sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.Connecting))
              }
            }
            AuthState.Connected -> {
              // On the Connecting stage the user is asked to continue; after the flow has moved
              // on, the source is marked connected and its sources are loaded directly.
              connectedSources.add(id)
              if (uiState.value.stage == PreviewStage.Connecting) {
                uiState.update {
                  it.copy(sourceStatuses = it.sourceStatuses + (id to PreviewSourceStatus.NeedsContinue))
                }
              } else {
                uiState.update {
                  OnboardingMappings.markSourceConnected(it, id)
                }
                resyncSource(id)
              }
            }
            is AuthState.Authorized -> if (sourceState.ready) {
              // A ready authorization counts as connected; one that is not ready is marked failed
              // with the alias as its text and added to permissionOffSources.
              uiState.update {
                OnboardingMappings.markSourceConnected(it, id)
              }
            } else {
              uiState.update {
                OnboardingMappings.markSourceFailed(it, id, sourceState.alias)
                  .copy(permissionOffSources = it.permissionOffSources + id)
              }
            }
            is AuthState.Error -> {
              // The error message from the auth state becomes the failure text shown for this
              // source.
              uiState.update {
                OnboardingMappings.markSourceFailed(it, id, sourceState.message)
              }
            }
            AuthState.Disconnected -> Unit
          }
        }
      }
      scope.launch {
        // Runs in its own coroutine on scope, not inside collectionJob, so cancelling the observer
        // does not cancel the preparation.
        repository.prepareSource(id)
      }
    }
  }

  override fun connectBandcamp(profileName: String?, accessToken: String?, accessSecret: String?) {
    // Ignored while a check is running, and when neither a profile name nor both parts of the
    // token pair are given. This path never changes the page; a success only marks the source
    // Synced.
    val current = state.value.sourceSetup[SourceId.BANDCAMP] ?: OnboardingSourceSetup()
    if (current.bandcampValidating) return
    val hasCookie = !profileName.isNullOrBlank()
    val hasFullAccess = !accessToken.isNullOrBlank() && !accessSecret.isNullOrBlank()
    if (!hasCookie && !hasFullAccess) return

    scope.launch {
      repository.selectSource(SourceId.BANDCAMP)
      uiState.update { state ->
        state.copy(
          sourceSetup = OnboardingMappings.updateSourceState(state.sourceSetup, SourceId.BANDCAMP) {
            it.copy(bandcampError = null, bandcampValidating = true, bandcampFullAccessError = null)
          },
        )
      }

      // The validating flag was set before this suspend call, so a second tap in the meantime hits
      // the guard above.
      val result = repository.signInWithCredentials(profileName, accessToken, accessSecret)
      if (result.isConnected) {
        connectedSources.add(SourceId.BANDCAMP)
      }

      uiState.update { state ->
        val nextStatuses = if (result.isConnected) {
          state.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Synced)
        } else {
          state.sourceStatuses
        }
        // Failure text goes to bandcampError in every failed case and also to
        // bandcampFullAccessError when the token pair was used, e.g. a failed token-only attempt
        // fills both. Full access stays true once set, because && binds tighter than ||.
        val nextSetup = OnboardingMappings.updateSourceState(state.sourceSetup, SourceId.BANDCAMP) { form ->
          // The entered profile only counts as validated when it was given and accepted.
          val validatedUsername = profileName?.trim()
            ?.takeIf { hasCookie && result.isConnected }
            ?: form.bandcampValidatedUsername
          form.copy(
            bandcampValidatedUsername = validatedUsername,
            bandcampError = result.message.takeUnless { result.isConnected },
            bandcampValidating = false,
            bandcampFullAccessConnected = form.bandcampFullAccessConnected ||
              hasFullAccess && result.isConnected,
            bandcampFullAccessError = result.message.takeIf { hasFullAccess && !result.isConnected },
          )
        }
        state.copy(sourceStatuses = nextStatuses, sourceSetup = nextSetup)
      }
    }
  }

  // A blank name only clears the error. A name equal to the validated one advances without any
  // call. Otherwise submitCode decides: success resyncs, stores the name as validated and
  // advances; failure marks Failed with the exception's message.
  internal suspend fun updateProfileName() {
    val form = state.value.sourceSetup[SourceId.BANDCAMP] ?: OnboardingSourceSetup()
    val name = form.bandcampUsername.trim()
    if (name.isBlank()) {
      uiState.update {
        it.copy(
          sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, SourceId.BANDCAMP) { f ->
            f.copy(bandcampError = null)
          },
        )
      }
      return
    }
    if (form.bandcampValidatedUsername == name) {
      advanceToNext()
      return
    }

    repository.selectSource(SourceId.BANDCAMP)

    uiState.update {
      it.copy(
        sourceStatuses = it.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Connecting),
        sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, SourceId.BANDCAMP) { f ->
          f.copy(bandcampError = null)
        },
      )
    }

    val connectError = repository.submitCode(name)
    // surface only when we're still connecting
    if (state.value.sourceStatuses[SourceId.BANDCAMP] !is PreviewSourceStatus.Connecting) return

    if (connectError.isSuccess) {
      connectedSources.add(SourceId.BANDCAMP)
      // Loading of the source's data is started before the Synced status is written; it runs in
      // its own coroutine under the mutex.
      resyncSource(SourceId.BANDCAMP)
      uiState.update { state ->
        state.copy(
          sourceStatuses = state.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Synced),
          sourceSetup = OnboardingMappings.updateSourceState(state.sourceSetup, SourceId.BANDCAMP) { f ->
            f.copy(bandcampValidatedUsername = name)
          },
        )
      }
      advanceToNext()
    } else {
      uiState.update { state ->
        state.copy(
          sourceStatuses = state.sourceStatuses + (SourceId.BANDCAMP to PreviewSourceStatus.Failed),
          sourceSetup = OnboardingMappings.updateSourceState(state.sourceSetup, SourceId.BANDCAMP) { f ->
            f.copy(bandcampError = connectError.exceptionOrNull()?.message)
          },
        )
      }
    }
  }


  internal suspend fun loadItunesLibrary(): Boolean {
    // Returns true only when the library loaded and the page was not cancelled meanwhile.
    // loadSource fails when the source is not selected, is Skipped, or findSource throws or
    // returns null.
    repository.selectSource(SourceId.ITUNES)
    uiState.update {
      it.copy(sourceStatuses = it.sourceStatuses + (SourceId.ITUNES to PreviewSourceStatus.Connecting))
    }
    val loaded = mutex.withLock { loadSource(SourceId.ITUNES) }
    // A cancel during the load leaves the Pending status set by cancelCurrentConnection in place
    // and reports false.
    if (state.value.sourceStatuses[SourceId.ITUNES] !is PreviewSourceStatus.Connecting) return false
    if (loaded) {
      connectedSources.add(SourceId.ITUNES)
      repository.unpinSource(SourceId.ITUNES)
      uiState.update {
        it.copy(sourceStatuses = it.sourceStatuses + (SourceId.ITUNES to PreviewSourceStatus.Synced))
      }
      advanceToNext()
      return true
    } else {
      repository.setSourceAlias(SourceId.ITUNES, "Could not read the iTunes library.")
      uiState.update {
        it.copy(sourceStatuses = it.sourceStatuses + (SourceId.ITUNES to PreviewSourceStatus.Failed))
      }
      return false
    }
  }

    // ---- from OnboardingViewModel2.5.kt


    internal suspend fun syncPreferencesSource() {
        // A blank path falls back to the default one, and a path that was already validated
        // advances without a new check.
        val initialSource = state.value.sourceSetup[SourceId.Rekordbox] ?: OnboardingSourceSetup()
        val prefPath = initialSource.rekordboxPath.ifBlank { PreferencesRepository.defaultRekordboxPath() }

        // Idempotency check: if path is already validated, just advance
        if (initialSource.rekordboxValidatedPath == prefPath) {
            advanceToNext()
            return
        }

        repository.selectSource(SourceId.Rekordbox)

        // Update connection status in both maps atomically
        uiState.update {
            it.copy(
                sourceStatuses = it.sourceStatuses + (SourceId.Rekordbox to PreviewSourceStatus.Connecting),
                sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, SourceId.Rekordbox) { current ->
                    current.copy(rekordboxValidatedPath = null, rekordboxError = null)
                },
            )
        }

        // Validate device at prefPath
        val device = repository.fetchRekordboxLibrary(prefPath)

        // On success both the path and the validated path take the path the library reports, which
        // can differ from the one typed. On failure the status goes back to Pending rather than
        // Failed, with the error text, which is null when no result came back.
        when (device) {
            is RekordboxLibrary.ConnectResultConnected -> {
                // Device found and valid - check if sync was cancelled
                if (uiState.value.sourceStatuses[SourceId.Rekordbox] !is PreviewSourceStatus.Connecting) {
                    return // User cancelled during validation
                }

                connectedSources.add(SourceId.Rekordbox)
                resyncSource(SourceId.Rekordbox)
                repository.unpinSource(SourceId.Rekordbox)

                // Store validated path and device metadata
                uiState.update {
                    it.copy(
                        sourceStatuses = it.sourceStatuses + (SourceId.Rekordbox to PreviewSourceStatus.Synced),
                        sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, SourceId.Rekordbox) { current ->
                            current.copy(rekordboxPath = device.path, rekordboxValidatedPath = device.path)
                        },
                    )
                }

                advanceToNext()
            }

            is RekordboxLibrary.ConnectResultFailed, null -> {
                if (uiState.value.sourceStatuses[SourceId.Rekordbox] !is PreviewSourceStatus.Connecting) {
                    return // User cancelled during validation
                }

                // Store error and device name even when failed
                uiState.update {
                    // Pending keeps the page open for another attempt, and the error is shown in
                    // the form.
                    it.copy(
                        sourceStatuses = it.sourceStatuses + (SourceId.Rekordbox to PreviewSourceStatus.Pending),
                        sourceSetup = OnboardingMappings.updateSourceState(it.sourceSetup, SourceId.Rekordbox) { current ->
                            current.copy(rekordboxError = device?.errorText)
                        },
                    )
                }
            }
        }
    }

    // Unlike the other connect paths, the outcome is written without first checking that the
    // status is still Connecting. A Started result was already attached by awaitSyncResult; a
    // cancelled or failed one maps to its own status through toSyncStatus.
    private suspend fun syncPrimarySource() {
        repository.selectSource(SourceId.SpotifyCsv)

        uiState.update {
            it.copy(
                sourceStatuses = it.sourceStatuses + (SourceId.SpotifyCsv to PreviewSourceStatus.Connecting),
            )
        }

        val status = awaitSyncResult()
        when (status) {
            is SourceSyncState.Started -> {
                connectedSources.add(SourceId.SpotifyCsv)
                repository.unpinSource(SourceId.SpotifyCsv)
                finishSource(SourceId.SpotifyCsv)
            }

            SourceSyncState.Cancelled, SourceSyncState.Failed -> {
                uiState.update {
                    it.copy(
                        sourceStatuses = it.sourceStatuses + (SourceId.SpotifyCsv to status.toSyncStatus()),
                    )
                }
            }
        }
    }

    // With no folders listed, nothing happens and the status is not touched. Otherwise every
    // listed folder is imported under the mutex, and the source is Failed when none ends up
    // attached.
    private suspend fun syncLockedSource() {
        val sourceSetup = state.value.sourceSetup[SourceId.Files] ?: OnboardingSourceSetup()

        if (sourceSetup.fileFolders.isEmpty()) {
            return
        }

        repository.selectSource(SourceId.Files)
        uiState.update {
            it.copy(
                sourceStatuses = it.sourceStatuses + (SourceId.Files to PreviewSourceStatus.Connecting),
            )
        }


        val hasItems = mutex.withLock {
            importAllFiles()
        }

        if (!hasItems) {
            uiState.update {
                it.copy(
                    sourceStatuses = it.sourceStatuses + (SourceId.Files to PreviewSourceStatus.Failed),
                )
            }
            return
        } else {
            connectedSources.add(SourceId.Files)
            repository.unpinSource(SourceId.Files)
            finishSource(SourceId.Files)
        }
    }

    // Needs savedState; the previous retryJob is cancelled before this one takes its place, so
    // only one such collector runs.
    private fun restartSession() {
        val currentState = savedState ?: return
        retryJob?.cancel()
        uiState.update { it.copy(sourceStatuses = it.sourceStatuses + (SourceId.OpenSubsonic to PreviewSourceStatus.Connecting)) }
        retryJob = scope.launch {
            SourceSyncCollector(currentState, this@OnboardingViewModel2).collectSourceIds(this)
        }
    }

    // Shared success ending: resyncSource does nothing for Files, SpotifyCsv and OpenSubsonic,
    // whose sources were attached by their own paths.
    private fun finishSource(sourceId: SourceId) {
        connectedSources.add(sourceId)

        resyncSource(sourceId)

        uiState.update {
            it.copy(
                sourceStatuses = it.sourceStatuses + (sourceId to PreviewSourceStatus.Synced),
            )
        }
        advanceToNext()
    }

    // E.g. with 3 visible sources on index 2, nextIndex is 3, which is not below 3, so the pages
    // load instead of moving to a page that does not exist.
    private fun advancePage(sources: List<PreviewSource>) {
        val nextIndex = state.value.currentSourceIndex + 1
        if (nextIndex >= sources.size) {
            loadPages(sources)
        } else {
            uiState.update { it.copy(currentSourceIndex = nextIndex) }
        }
    }

    // Without force and with the membership flow on, this only shows Supporter and
    // continueFromSupporter later calls it again with force. Otherwise Skipped sources keep their
    // status, every other given source becomes Importing, and a new load replaces the old one;
    // e.g. A, B, C with B skipped collect A and C.
    internal fun loadPages(sources : List<PreviewSource>, force: Boolean = false) {
        if (state.value.membershipFlowEnabled && !force) {
            uiState.update { it.copy(stage = PreviewStage.Supporter) }
            return
        }

        collectionJob?.cancel()
        // The in check on the next line tests the keys of this map, so only ids with a Skipped
        // status are left out.
        val skippedSources = state.value.sourceStatuses.filterValues { it is PreviewSourceStatus.Skipped }
        val toCollect = sources.filter { it.id !in skippedSources }
        excludedSourceIds = toCollect.map { it.id }.toSet()
        uiState.update { it.copy(
            stage = PreviewStage.Completion,
            sourceStatuses = skippedSources + toCollect.associate { it.id to PreviewSourceStatus.Importing }
        ) }
        loadJob?.cancel()
        loadJob = scope.launch { SourceLoadLambda(toCollect, this@OnboardingViewModel2).invoke(this) }
    }

    internal fun applySyncResults(
        sourceIds: Set<SourceId>,
        syncStatus: Map<Source, SyncState>,
    ) {
        // An empty id set returns before any grouping or state write.
        if(sourceIds.isEmpty()) return
        // Group sync states by SourceId
        val grouped = syncStatus.entries.groupBy { (source, _) ->
            source.toSourceId()
        }

        uiState.update { current ->
            val updated = current.sourceStatuses.toMutableMap()

            sourceIds.forEach { sourceId ->
                // Don't overwrite skipped sources
                if (updated[sourceId] !is PreviewSourceStatus.Skipped) {
                    // Each id's new status comes from all sync states of sources mapped to it,
                    // together with its previous status; an id with no states at all gets the
                    // result for an empty list.
                    updated[sourceId] = grouped[sourceId]?.map { it.value }.orEmpty()
                        .resolveSyncStatus(updated[sourceId])
                }
            }

            current.copy(sourceStatuses = updated)
        }
    }

    // ---- from OnboardingViewModel2.6.kt

    private suspend fun loadFilePages(): Boolean {
        // Verifies every folder that has an attached source the repository still knows, without
        // stopping early, and returns true when at least one is ready; folders without a source id
        // are passed over.
        val status = state.value.sourceSetup[SourceId.Files]
        val folders = status?.fileFolders.orEmpty()
        var any = false
        for (folder in folders) {
            val sourceId = folder.sourceInstanceId ?: continue
            val source = repository.findFileSourceById(sourceId) ?: continue
            val isReady = repository.verifySourceFile(source)
            if (isReady) {
                any = true
            }
        }
        return any
    }

    internal fun updateFileSelection(selected: Map<Source, SyncState>) {
        // Collects the ids of file sources whose sync finished, e.g. one completed and one still
        // running gives a set of one id.
        val selectedFiles = selected
            .filterKeys { it is Source.File }
            .filterValues { it is SyncState.Completed }
            .keys
            .mapTo(mutableSetOf()) { it.id }

        // A compare-and-set loop rather than update, so it can return without any write when
        // nothing changes, and retries from fresh state when another writer got in between.
        while (true) {
            val current = uiState.value
            // With no folder list for SourceId.Files there is nothing to mark, so the update is
            // dropped.
            val folders = current.sourceSetup[SourceId.Files]?.fileFolders ?: return
            val updatedFolders = folders.map { folder ->
                val sourceId = folder.sourceInstanceId
                // Every folder is rewritten: importing is true only when its attached source
                // finished, so folders missing from the map are set back to false.
                folder.copy(importing = sourceId != null && sourceId in selectedFiles)
            }
            if (updatedFolders == folders) return
            val updatedState = current.copy(
                sourceSetup = OnboardingMappings.updateSourceState(
                    current.sourceSetup,
                    SourceId.Files
                ) { current ->
                    current.copy(fileFolders = updatedFolders)
                }
            )
            if (uiState.compareAndSet(current, updatedState)) return
        }
    }

    // The collector is started only when no active one exists; addSource and importFile call this
    // again, which restarts it after setOnComplete cancelled it.
    private fun startObserving() {
        if (importJob?.isActive == true) return
        importJob = scope.launch {
            repository.getSyncStates().collectLatest { updates ->
                StatusUpdateHandler(this@OnboardingViewModel2).applyStatuses(updates)
            }
        }
    }

    // The three excluded sources attach theirs through their own paths; for the rest the load is
    // launched without waiting, under the mutex.
    private fun resyncSource(sourceId: SourceId) {
        if (sourceId == SourceId.Files || sourceId == SourceId.SpotifyCsv || sourceId == SourceId.OpenSubsonic) return
        scope.launch {
            mutex.withLock {
                loadSource(sourceId)
            }
        }
    }

    internal suspend fun loadSource(sourceId: SourceId): Boolean {
        // The cache check comes first, so a source already attached returns true even after it was
        // deselected or skipped; the shown callers hold the mutex while this runs.
        if (!sourcesById[sourceId].isNullOrEmpty()) return true
        if (sourceId !in state.value.selected) return false
        if (state.value.sourceStatuses[sourceId] is PreviewSourceStatus.Skipped) return false
        val source = runCatching { repository.findSource(sourceId) }.getOrNull() ?: return false
        addSource(sourceId, source)
        return true
    }

    internal suspend fun loadSourceLocked(sourceId: SourceId): Boolean = mutex.withLock {
        // Unlike loadSource, this takes the mutex itself and skips the cache, selection and
        // Skipped checks; addSource still avoids adding the same source twice.
        val source = runCatching { repository.findSource(sourceId) }.getOrNull()
        if (source == null) false else {
            addSource(sourceId, source)
            true
        }
    }

    private suspend fun awaitSyncResult(): SourceSyncState {
        // Only a Started result carries a source, which is then attached under SpotifyCsv while
        // the mutex is held.
        val result = repository.getNextStep()
        if (result is SourceSyncState.Started) {
            mutex.withLock {
                addSource(SourceId.SpotifyCsv, result.source)
            }
        }
        return result
    }

    // ---- from OnboardingViewModel2.7.kt

    private fun addSource(id: SourceId, source: Source) {
        // A source with an id already in the list is not added again; observing is started either
        // way so the importer's states reach the UI.
        val current = sourcesById[id].orEmpty()
        if (current.none { it.id == source.id }) {
            sourcesById[id] = current + source
        }
        startObserving()
    }

    // Resolves the file behind a listed item once and attaches it to the files source.
    private suspend fun importFile(item: OnboardingFileFolder): Boolean {
        // Returns true for a folder already attached and false when it is no longer listed or the
        // repository could not add it.
        if (filesById.containsKey(item.id)) {
            return true
        }
        if (currentItems().none { it.id == item.id }) {
            return false
        }
        val type: FileSourceType = OnboardingMappings.toFileSourceType(item.importType)
        val file = repository.addFileSource(item.path, item.name, type) ?: return false
        filesById[item.id] = file
        // Writing the source id back into the folder entry is what lets updateFileSelection and
        // loadFilePages match importer results to folders.
        uiState.update { current ->
            current.copy(
                sourceSetup = OnboardingMappings.updateSourceState(current.sourceSetup, SourceId.FILES) { state ->
                    state.copy(fileFolders = state.fileFolders.map { if (it.id == item.id) it.copy(sourceInstanceId = file.id) else it })
                }
            )
        }
        repository.saveSource(file)
        startObserving()
        return true
    }

    // Returns true when at least one listed item has an attached file.
    private suspend fun importAllFiles(): Boolean {
        // Failures of single folders are ignored here; the result only asks whether any listed
        // folder is attached afterwards.
        for (item in currentItems()) {
            importFile(item)
        }
        return currentItems().any { filesById.containsKey(it.id) }
    }

    // Files attach every listed folder; SpotifyCsv, OpenSubsonic and ITunes need nothing at this
    // step; all other sources go through loadSource.
    private suspend fun prepareSource(id: SourceId): Boolean = when (id) {
        SourceId.FILES -> importAllFiles()
        SourceId.SpotifyCsv, SourceId.OpenSubsonic, SourceId.ITunes -> true
        else -> loadSource(id)
    }

    // A null result removes the status entry and any other result replaces it; the source's folder
    // list is always emptied, and its attached sources are deleted afterwards under the mutex.
    private fun updateSourceResult(id: SourceId, result: PreviewSourceStatus?) {
        connectedSources.remove(id)
        uiState.update { current ->
            current.copy(
                sourceStatuses = if (result == null) {
                    current.sourceStatuses - id
                } else {
                    current.sourceStatuses + (id to result)
                },
                sourceSetup = OnboardingMappings.updateSourceState(current.sourceSetup, id) { state ->
                    state.copy(fileFolders = emptyList())
                }
            )
        }
        scope.launch {
            mutex.withLock {
                unloadSource(id)
            }
        }
    }

    private suspend fun unloadSource(id: SourceId) {
        // File sources live in filesById, not sourcesById, so FILES also deletes every attached
        // folder's source and clears the map.
        sourcesById.remove(id)?.forEach { importSource(it) }
        if (id == SourceId.FILES) {
            filesById.values.toList().forEach { importSource(it) }
            filesById.clear()
        }
    }

    private suspend fun unloadAllSources() {
        mutex.withLock {
            // Keys are copied first because unloadSource removes entries while the loop runs;
            // FILES is unloaded explicitly since it may have files but no sourcesById entry.
            sourcesById.keys.toList().forEach { unloadSource(it) }
            unloadSource(SourceId.FILES)
        }
    }

    private suspend fun importSource(source: Source) {
        // A failed delete is logged and swallowed, so one failure does not stop the remaining
        // sources from being unloaded.
        runCatching { repository.deleteSource(source) }
            .onFailure { error ->
                AppLogger.get().error("OnboardingProductionController", error) { "Undo failed for ${source.id}" }
            }
    }

    private fun currentItems(): List<OnboardingFileFolder> {
        // Reads the FILES entry; no entry gives an empty list.
        val state = state.value.sourceSetup[SourceId.FILES]
        return state?.fileFolders.orEmpty()
    }

    // ---- from OnboardingViewModel2.8.kt

    internal suspend fun loadImages() {
        // Asks for 64 items, with null counted as none. Because imageItems and pendingNames
        // persist, repeated calls fill the list up to 30 without ever showing the same name twice,
        // and after that only the track count changes.
        val sourceCount = repository.getSourceCount()
        val items =
            repository.loadPreviewImages(64).orEmpty()
        // Add newly loaded items, skipping duplicates, until 30 are collected
        for (item in items) {
            if (imageItems.size >= 30) break
            val name = OnboardingMappings.describeItem(item)
            if (pendingNames.add(name)) imageItems.add(item)
        }
        uiState.update { state -> state.copy(tracksSoFar = sourceCount, artwork = imageItems.toList()) }
    }

    // Keeps the order of sources, not the order of selection; page indexes point into this list,
    // so changing the selection mid-flow changes which source a given index names.
    internal val visibleSources: List<PreviewSource>
        get() = state.value.sources.filter { it.id in state.value.selected }

    // Null when the index is past the last visible source, e.g. on the Completion stage, which
    // makes the setup editors above return early.
    internal val currentSourceId: SourceId?
        get() = visibleSources.getOrNull(state.value.currentSourceIndex)?.id
}
