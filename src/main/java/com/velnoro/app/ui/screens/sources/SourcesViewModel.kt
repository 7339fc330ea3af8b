/*
 * Backs the Bandcamp sources screen: it turns preferences, feature flags, the sign-in connector
 * and the sync service into several StateFlows, and gives the UI methods to connect a profile or
 * full access, choose download folders, formats and devices, and sync, disable or remove the
 * source. Connection status lives in `_state` and is recomputed by `refreshStats` when download
 * settings change, when the auth state changes and when the active sources change. Preferences are
 * read synchronously, so after each write the code bumps `refreshCount` and `sourcesState`
 * rebuilds. Connect attempts are guarded by the `inProgress` and `isConnecting` flags. Tag loads
 * run through `syncLauncher` and write results only while `isCurrent()` holds.
 */
package com.velnoro.app.ui.screens.sources

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.data.file.SourceStatsMapper
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.collection.CollectionSyncQueue
import com.velnoro.tangle.platform.BandcampAuthState
import com.velnoro.tangle.platform.BandcampFullAccessConnectError
import com.velnoro.tangle.platform.BandcampProfileConnectError
import com.velnoro.tangle.platform.DevicePlatform
import com.velnoro.tangle.platform.NetworkStatus
import com.velnoro.tangle.platform.PlatformInfo
import com.velnoro.p3.platform.bandcampdownloads.BandcampCollectionSource
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadCache
import com.velnoro.p3.platform.bandcampdownloads.BandcampDownloadCounter
import com.velnoro.p3.platform.bandcampdownloads.BandcampPlatforms
import com.velnoro.p3.platform.bandcampdownloads.DeviceDto
import com.velnoro.p3.platform.bandcampdownloads.DownloadFormats.BandcampFormats
import com.velnoro.p3.platform.features.FeatureFlags
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The four nullable dependencies switch features off when they are absent. Without
 * `downloadsSession`, `sourcesState` is null and folder picking does nothing. Without
 * `syncTrigger`, devices are never loaded. Without `collectionSyncer`, no target is marked as this
 * device. Without `statsService`, confirmed moves leave the files where they are.
 */
class SourcesViewModel(
    private val sourceRepository: TagRepository,
    private val platformSession: PlatformInfo,
    private val bandcampProvider: SourceRepository,
    private val syncService: BackgroundSyncService,
    private val analytics: AnalyticsTracker,
    private val preferences: PreferencesRepository,
    private val connector: DevicePlatform,
    private val features: FeatureFlags,
    private val accountClient: NetworkStatus,
    private val sourceObserver: SourceObserver,
    private val downloadsSession: BandcampCollectionSource?,
    private val syncTrigger: BandcampDownloadCache?,
    private val collectionSyncer: CollectionSyncQueue?,
    private val statsService: BandcampDownloadCounter?
) : ViewModel() {
    /**
     * Holds the connection status, the profile-connect progress and error, and the tag list. Only
     * the methods below write to it.
     */
    private val _state = MutableStateFlow(ScreenState())
    val state: StateFlow<ScreenState> = _state.asStateFlow()
    /**
     * Runs `loadTags` so that a newer load supersedes older ones. `removeBandcampSource` also
     * advances its generation.
     */
    private val syncLauncher = LatestJobRunner()
    /**
     * These flows start eagerly and are seeded with the synchronous preference value, so the first
     * read is already current rather than a placeholder.
     */
    val isConnected = preferences.bandcampEnabledFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, preferences.isBandcampEnabled())
    val syncLists = preferences.bandcampSyncListsFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, preferences.bandcampSyncLists())
    /** A source the library syncs, or null while it has none. */
    val activeSource: StateFlow<Source?> = syncService.activeSources().map { it.keys.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * `isConnecting` is true only while `connectFullAccess` waits on the connector. `error` keeps
     * the last failure until it is cleared or a new attempt starts.
     */
    private data class FullAccessProgress(
        val isConnecting: Boolean = false,
        val error: BandcampFullAccessConnectError? = null
    )

    private val fullAccessProgress = MutableStateFlow(FullAccessProgress())
    /**
     * Mirrors the persisted option in memory, so a change made through `setFullAccessOption`
     * reaches `fullAccessState` at once.
     */
    private val fullAccessOption = MutableStateFlow(preferences.fullAccessOption())

    /**
     * When the full-access flag is off, the auth state is shown as Disconnected. When the option
     * flag is off, the option is null. The last argument is true while no profile is connected (no
     * username or no cookie).
     */
    val fullAccessState: StateFlow<BandcampFullAccessUiState> = combine(
        connector.authState(),
        fullAccessProgress,
        features.fullAccessEnabled(),
        features.fullAccessOptionEnabled(),
        fullAccessOption
    ) { authState, progress, fullAccessEnabled, optionEnabled, option ->
        BandcampFullAccessUiState(
            if (fullAccessEnabled) authState else BandcampAuthState.Disconnected,
            progress.isConnecting,
            progress.error,
            if (optionEnabled) option else null,
            connectedUsername() == null
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        BandcampFullAccessUiState(
            if (features.fullAccessEnabled().value) {
                // The initial value reads the auth state synchronously and leaves the progress,
                // error and option fields at their defaults until `combine` first emits.
                connector.currentAuthState()
            } else {
                BandcampAuthState.Disconnected
            }
        )
    )
    /**
     * Its value means nothing; each increment only makes `sourcesState` rerun `buildSourcesState`
     * against the freshly written preferences.
     */
    private val refreshCount = MutableStateFlow(0)
    /**
     * Filled by `loadDownloadDevices`; it stays empty until purchase downloads are enabled.
     */
    private val devices = MutableStateFlow<List<DeviceDto>>(emptyList())
    /**
     * Non-null while the user still has to choose whether files follow a folder change.
     */
    private val pendingFolderMove = MutableStateFlow<BandcampFolderMoveUiState?>(null)

    /**
     * The settings version and `refreshCount` only trigger a rebuild. `pendingMove` is added here
     * because `buildSourcesState` never sets it. The result is null when the feature is off or
     * there is no downloads session.
     */
    val sourcesState: StateFlow<BandcampPurchaseDownloadsUiState?> = combine(
        features.purchaseDownloadsEnabled(),
        preferences.downloadSettingsVersion(),
        refreshCount,
        devices,
        pendingFolderMove
    ) { enabled, _, _, deviceList, pending ->
        buildSourcesState(enabled, deviceList)?.copy(pendingMove = pending)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        buildSourcesState(features.purchaseDownloadsEnabled().value, emptyList())
    )

    /**
     * `connectedUsername` reads the session and cookie directly, so it is re-evaluated whenever
     * the download settings or the auth state change.
     */
    val statusText = combine(
        preferences.downloadSettingsVersion(),
        connector.authState()
    ) { _, _ ->
        connectedUsername()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, connectedUsername())

    init {
        loadTags()
        viewModelScope.launch {
            // Devices are only loaded once purchase downloads become available
            features.purchaseDownloadsEnabled().first { it }
            loadDownloadDevices()
        }
        viewModelScope.launch {
            // The emitted values are discarded; each emission just reruns `refreshStats` with the
            // current username and source.
            combine(
                preferences.downloadSettingsVersion(),
                connector.authState()
            ) { _, _ -> }.collect {
                refreshStats()
            }
        }
        observeSyncProgress()
        observeSourceTags()
    }

    private val platformConnectState = MutableStateFlow(BandcampConnectAttempt())
    val platformConnect: StateFlow<BandcampConnectAttempt> = platformConnectState.asStateFlow()

    /**
     * Builds the downloads panel from the current preferences and the device list. It returns null
     * when there is no session or the feature is disabled.
     */
    private fun buildSourcesState(
        enabled: Boolean,
        list: List<DeviceDto>
    ): BandcampPurchaseDownloadsUiState? {
        val source = downloadsSession ?: return null
        if (!enabled) return null
        val selectedFormats = selectedFormatIds()
        val currentDeviceId = collectionSyncer?.currentDeviceId()
        val autoDownloadDeviceId = preferences.autoDownloadDeviceId()
        // Only devices that can take downloads become targets. An unnamed device is labelled by
        // whether its platform is in `BandcampPlatforms.mobile()`.
        val targets = list
            .filter { it.capabilities.downloads }
            .map { device ->
                val mobile = device.platform in BandcampPlatforms.mobile()
                BandcampDownloadTargetOption(
                    deviceId = device.deviceId,
                    name = device.name ?: if (mobile) "Your phone" else "Your computer",
                    isThisDevice = device.deviceId == currentDeviceId,
                    isMobile = mobile
                )
            }
        val folder = source.folder()
        val folderLabel = folder?.let { source.folderLabel(it) }
        val pickerStart = source.pickerStart()
        // Selected formats carry their 1-based position in the preference order
        val formats = BandcampFormats.all().map { format ->
            val index = selectedFormats.indexOf(format.id)
            // With saved order [A, B], format A gets position 1, B gets 2, and every other format
            // gets null, which means not selected.
            BandcampDownloadFormatOption(format.id, format.label, index.takeIf { it >= 0 }?.plus(1))
        }
        // Keep the saved auto-download device selectable even when it is no longer listed
        val staleDevice = autoDownloadDeviceId
            ?.takeIf { id -> targets.none { it.deviceId == id } }
            ?.let {
                // An unlisted saved device is appended after the listed ones; `isMobile` keeps its
                // default.
                BandcampDownloadTargetOption(
                    deviceId = it,
                    name = "A device not seen lately",
                    isThisDevice = it == currentDeviceId
                )
            }
        return BandcampPurchaseDownloadsUiState(
            folder = folder,
            folderLabel = folderLabel,
            pickerStart = pickerStart,
            formats = formats,
            autoDownloadDeviceId = autoDownloadDeviceId,
            newPurchaseTargets = targets + listOfNotNull(staleDevice)
        )
    }

    /**
     * The preference write alone does not reach `sourcesState`, so the counter is bumped.
     */
    fun setAutoDownloadDeviceId(deviceId: String?) {
        preferences.setAutoDownloadDeviceId(deviceId)
        refreshCount.value += 1
    }

    /**
     * Without a cache this does nothing. Otherwise it replaces the device list with whatever the
     * cache returns.
     */
    private fun loadDownloadDevices() {
        val cache = syncTrigger ?: return
        viewModelScope.launch {
            devices.value = cache.loadDevices()
        }
    }

    /**
     * A blank path, or the folder already set, is ignored. When no folder is set yet, the path is
     * applied directly; otherwise the move is staged for `confirmFolderMove`.
     */
    fun pickConnectionFolder(path: String) {
        val source = downloadsSession ?: return
        if (path.isBlank() || path == source.folder()) return
        val previous = source.folder()
        viewModelScope.launch {
            if (previous == null) {
                applyFolder(path)
            } else {
                pendingFolderMove.value = BandcampFolderMoveUiState(previous, path)
            }
        }
    }

    /**
     * Pending is cleared first, so the prompt closes in every case. A null `moveFiles` cancels
     * without changing the folder; false switches the folder but leaves the files; true also moves
     * them from the old folder to the new one.
     */
    fun confirmFolderMove(moveFiles: Boolean?) {
        val pending = pendingFolderMove.value ?: return
        pendingFolderMove.value = null
        if (moveFiles == null) return
        applyFolder(pending.to)
        if (moveFiles) {
            viewModelScope.launch {
                statsService?.moveFiles(pending.from, pending.to)
            }
        }
    }

    /**
     * Stores the folder on the session and bumps the counter so the label and picker start are
     * rebuilt.
     */
    private fun applyFolder(path: String) {
        val source = downloadsSession ?: return
        source.setFolder(path)
        refreshCount.value += 1
    }

    /**
     * Parses the stored id list and merges in the preferred format through `withPreferred`, giving
     * the ordered selection the rest of the screen uses.
     */
    private fun selectedFormatIds(): List<String> = BandcampFormats.withPreferred(
        BandcampFormats.parse(preferences.downloadFormatIds()),
        preferences.preferredDownloadFormat()
    )

    fun toggleAutoDownloadFormat(formatId: String) {
        val selected = selectedFormatIds()
        // Removing keeps the order of the rest; adding appends. For example, [A, B] toggling A
        // gives [B], then toggling C gives [B, C], so C takes position 2.
        val updated = if (formatId in selected) selected - formatId else selected + formatId
        preferences.setDownloadFormatIds(BandcampFormats.serialize(updated))
        refreshCount.value += 1
    }

    /**
     * A profile counts as connected only when there is a username and also a stored Bandcamp
     * cookie; a username alone gives null.
     */
    private fun connectedUsername(): String? {
        val connection = platformSession.username() ?: return null
        return connection.takeIf { preferences.bandcampCookie() != null }
    }

    /**
     * Falls back to a fixed label when full access is connected without a profile, so
     * `refreshStats` can still show Connected.
     */
    private fun resolveUsername(): String? {
        return connectedUsername()
            ?: if (connector.currentAuthState() is BandcampAuthState.Connected) "Subsonic sign-in" else null
    }

    /**
     * Decides between NotConnected and Connected from `resolveUsername`, fetching stats for the
     * active Bandcamp source when there is one.
     */
    private suspend fun refreshStats() {
        val username = resolveUsername()
        // Takes the first active source that is Bandcamp; other source types are skipped.
        val source = syncService.activeSources().value.keys.firstOrNull { it is Source.Bandcamp }
        // Without a username, only Connected and FailedToSync drop to NotConnected. Loading,
        // Offline, Connecting and SyncInProgress are kept as they are.
        if (username == null) {
            _state.update { current ->
                when (current.connectionState) {
                    is ConnectionState.Connected, is ConnectionState.FailedToSync ->
                        current.copy(connectionState = ConnectionState.NotConnected)
                    else -> current
                }
            }
            return
        }
        // The stats are null when no Bandcamp source is active or when `getStats` returns a Left.
        val stats = if (source != null) {
            sourceRepository.getStats(source).getOrNull()?.let { SourceStatsMapper.toFileMetadata(it) }
        } else {
            null
        }
        // NotConnected, Connecting and Connected all become Connected with the fresh username and
        // stats. Every other state is kept.
        _state.update { current ->
            when (current.connectionState) {
                is ConnectionState.NotConnected, is ConnectionState.Connecting ->
                    current.copy(connectionState = ConnectionState.Connected(username, stats))
                is ConnectionState.Connected ->
                    current.copy(connectionState = ConnectionState.Connected(username, stats))
                else -> current
            }
        }
    }

    /**
     * Reloads the tags each time the observer emits for the tick-interval setting key.
     */
    private fun observeSourceTags() {
        viewModelScope.launch {
            sourceObserver.observe(SettingKeys.TickInterval.key()).collect {
                loadTags()
            }
        }
    }

    /**
     * Each change in the active sources reruns `refreshStats`, so stats follow syncs as they
     * start, finish or are removed.
     */
    private fun observeSyncProgress() {
        viewModelScope.launch {
            syncService.activeSources().collect {
                refreshStats()
            }
        }
    }

    /**
     * `isCurrent()` is checked before the flag is set, before the tags are written and before the
     * flag is cleared. A superseded load therefore changes nothing after a newer one starts. A
     * Left keeps the previous tags.
     */
    fun loadTags() {
        syncLauncher.launchLatest(viewModelScope) { isCurrent ->
            if (!isCurrent()) return@launchLatest
            _state.update { it.copy(isLoadingTags = true) }
            when (val result = sourceRepository.getTags()) {
                is Either.Left -> Unit
                is Either.Right -> {
                    if (!isCurrent()) return@launchLatest
                    // Keeps only tags whose source is a Bandcamp source.
                    val tags = result.value.filter { it.source.source is Source.Bandcamp }
                    _state.update { it.copy(tags = tags) }
                }
            }
            if (isCurrent()) {
                _state.update { it.copy(isLoadingTags = false) }
            }
        }
    }

    /**
     * Full-access status is captured when the call is made. Stats are refreshed only if the
     * profile connected without error and full access was already connected.
     */
    fun connectProfile(username: String) {
        val fullAccessConnected = connector.currentAuthState() is BandcampAuthState.Connected
        viewModelScope.launch {
            _state.update { it.copy(profileConnecting = true, profileError = null) }
            val error = platformSession.connect(username)
            _state.update { it.copy(profileConnecting = false, profileError = error) }
            if (error == null && fullAccessConnected) {
                refreshStats()
            }
        }
    }

    /**
     * The page's Connect: the public profile by [username], then the account through Bandcamp's
     * sign-in in the browser (its cookie), whose sync follows; a sign-in that can't be had ends
     * the attempt as unavailable.
     */
    fun onConnectAccountClick(username: String) {
        viewModelScope.launch {
            _state.update { it.copy(profileConnecting = true, profileError = null) }
            val error = platformSession.connect(username)
            _state.update { it.copy(profileConnecting = false, profileError = error) }
            // A profile error stops here and stays in `_state`; the full-access step is never
            // tried.
            if (error != null) return@launch
            // With a cookie, the account connect goes through `connectPlatform`, which owns
            // `platformConnectState` from then on.
            val cookie = accountClient.signInCookie()
            if (cookie != null) {
                connectPlatform(cookie, null, null)
            } else {
                // No cookie means the attempt ends without `inProgress` ever having been set.
                platformConnectState.value = BandcampConnectAttempt(fullAccessError = BandcampFullAccessConnectError.Unavailable)
            }
        }
    }

    /**
     * Needs a non-blank cookie or both credentials. For example, user "a" with a blank password
     * and no cookie returns without changing any state.
     */
    fun connectPlatform(
        bandcampCookieHeader: String?,
        subsonicUser: String?,
        subsonicPassword: String?
    ) {
        if (platformConnectState.value.inProgress) return
        val hasCredentials = !subsonicUser.isNullOrBlank() && !subsonicPassword.isNullOrBlank()
        val hasCookie = !bandcampCookieHeader.isNullOrBlank()
        if (!hasCredentials && !hasCookie) return
        viewModelScope.launch {
            // Setting `inProgress` makes repeated calls, `connect` and `dismissPlatformError`
            // no-ops until the final state below replaces it.
            platformConnectState.value = BandcampConnectAttempt(inProgress = true)
            analytics.track(
                "platform.connect_started",
                mapOf("platform" to "bandcamp")
            )
            val result = accountClient.connect(
                bandcampCookieHeader,
                subsonicUser,
                subsonicPassword
            )
            // On a connection, status is refreshed and then the source is created or fetched and
            // its sync started.
            if (result.connected) {
                refreshStats()
                onFullAccessConnected()
            }
            // The failure event is tracked whenever either error is present, even if
            // `result.connected` is true.
            if (result.fullAccessError != null || result.profileError != null) {
                analytics.track(
                    "platform.connect_failed",
                    mapOf("platform" to "bandcamp", "error_domain" to "validation")
                )
            }
            // Writing a fresh attempt clears `inProgress`. `finished` is true only when both
            // errors are null.
            platformConnectState.value = BandcampConnectAttempt(
                fullAccessError = result.fullAccessError,
                profileError = result.profileError,
                finished = result.fullAccessError == null && result.profileError == null
            )
        }
    }

    /**
     * The reconnect dialog's Import: the public profile by [profileUsername], full access by its
     * Subsonic credentials, either or both; the attempt finishes once they are through.
     */
    fun connect(profileUsername: String?, subsonicUser: String?, subsonicPassword: String?) {
        if (platformConnectState.value.inProgress) return
        viewModelScope.launch {
            // A null username skips the profile step and leaves `profileError` null.
            val profileError = profileUsername?.let { platformSession.connect(it) }
            // When the profile succeeded and both credentials are present, the attempt is handed
            // to `connectPlatform`. Otherwise it finishes here: finished is true after a
            // successful profile, and false with the error after a failed one.
            if (profileError == null && !subsonicUser.isNullOrBlank() && !subsonicPassword.isNullOrBlank()) {
                connectPlatform(null, subsonicUser, subsonicPassword)
            } else {
                platformConnectState.value = BandcampConnectAttempt(profileError = profileError, finished = profileError == null)
            }
        }
    }

    /**
     * An error cannot be dismissed mid-attempt; afterwards the state resets to defaults.
     */
    fun dismissPlatformError() {
        if (platformConnectState.value.inProgress) return
        platformConnectState.value = BandcampConnectAttempt()
    }

    fun clearProfileError() {
        _state.update { it.copy(profileError = null) }
    }

    /**
     * Runs in its own coroutine. A Left from `getOrCreateBandcamp` is dropped without tracking or
     * syncing.
     */
    private fun onFullAccessConnected() {
        viewModelScope.launch {
            val bandcamp = bandcampProvider.getOrCreateBandcamp()
            if (bandcamp.isRight()) {
                val source = (bandcamp as Either.Right).value
                analytics.track(
                    "platform.connected",
                    mapOf("platform" to "bandcamp")
                )
                syncService.startSync(source)
            }
        }
    }

    /**
     * Does nothing unless a Bandcamp source is active.
     */
    fun runSync() {
        viewModelScope.launch {
            val source = syncService.activeSources().value.keys
                .firstOrNull { it is Source.Bandcamp }
            if (source != null) {
                syncService.resync(source)
            }
        }
    }

    /**
     * Manual and automatic sync are always switched together to the same value.
     */
    fun setSyncEnabled(enabled: Boolean) {
        preferences.setBandcampSyncEnabled(enabled)
        preferences.setBandcampAutoSyncEnabled(enabled)
    }

    /**
     * The identity check writes only when `withSelection` returned a different object.
     */
    fun setListSelected(id: String, selected: Boolean) {
        val current = preferences.bandcampSyncLists()
        val updated = current.withSelection(id, selected)
        if (updated !== current) {
            preferences.setBandcampSyncLists(updated)
        }
    }

    /**
     * The connector's Left becomes the shown error. On success, an already connected profile leads
     * to `ensureBandcampSource`, which tracks nothing; otherwise `onFullAccessConnected` runs and
     * tracks the connection.
     */
    fun connectFullAccess(username: String, password: String) {
        if (fullAccessProgress.value.isConnecting) return
        viewModelScope.launch {
            fullAccessProgress.value = FullAccessProgress(isConnecting = true)
            val error = connector.connect(username, password).leftOrNull()
            fullAccessProgress.value = FullAccessProgress(error = error)
            if (error == null) {
                if (connectedUsername() != null) {
                    ensureBandcampSource()
                } else {
                    onFullAccessConnected()
                }
            }
        }
    }

    /**
     * Suspends in the caller's coroutine; a Left is ignored.
     */
    private suspend fun ensureBandcampSource() {
        val bandcamp = bandcampProvider.getOrCreateBandcamp()
        if (bandcamp.isRight()) {
            val source = (bandcamp as Either.Right).value
            syncService.startSync(source)
        }
    }

    /**
     * Updates the in-memory flow for `fullAccessState`, persists the value, then resyncs the
     * active Bandcamp source, if there is one.
     */
    fun setFullAccessOption(enabled: Boolean) {
        fullAccessOption.value = enabled
        preferences.setFullAccessOption(enabled)
        runSync()
    }

    /**
     * Without a connected profile, this signs out entirely; with one, only full access is reset
     * and the profile stays.
     */
    fun onSignInClicked() {
        if (connectedUsername() == null) {
            signOut()
            return
        }
        resetFullAccess()
    }

    /**
     * When full access is not connected, this signs out entirely. Otherwise it clears the profile
     * and refreshes, so the status falls back on `resolveUsername`'s fixed label.
     */
    fun onEnableClicked() {
        if (connector.currentAuthState() !is BandcampAuthState.Connected) {
            signOut()
            return
        }
        platformSession.clear()
        viewModelScope.launch {
            refreshStats()
        }
    }

    /**
     * Also drops any shown full-access error, because the progress resets to defaults.
     */
    private fun resetFullAccess() {
        connector.signOut()
        fullAccessProgress.value = FullAccessProgress()
    }

    fun clearFullAccessError() {
        fullAccessProgress.update { it.copy(error = null) }
    }

    /**
     * Clean-up runs only when `disconnectSource` returns a source, but the screen state is reset
     * in every case.
     */
    fun removeBandcampSource() {
        viewModelScope.launch {
            syncLauncher.incrementGeneration()
            val bandcamp = syncService.activeSources().value.keys
                .firstOrNull { it is Source.Bandcamp }
            val source = disconnectSource(bandcampProvider, SourceType.BANDCAMP, bandcamp)
            if (source != null) {
                // Removed with its tracks and lists (the page's Delete data), as the other pages do.
                syncService.removeSource(source)
                platformSession.clear()
                resetFullAccess()
            }
            // The generation is advanced both before and after the removal, and the tag list and
            // loading flag are reset right after.
            syncLauncher.incrementGeneration()
            _state.update {
                it.copy(connectionState = ConnectionState.NotConnected, tags = emptyList(), isLoadingTags = false)
            }
        }
    }

    /**
     * Unlike removal, this only disables the Bandcamp sources and keeps the loaded tags.
     */
    fun signOut() {
        viewModelScope.launch {
            disableSourcesOfType(bandcampProvider, SourceType.BANDCAMP)
            platformSession.clear()
            resetFullAccess()
            _state.update { it.copy(connectionState = ConnectionState.NotConnected) }
        }
    }

    /**
     * `isLoadingTags` starts true because `init` always begins a tag load.
     */
    data class ScreenState(
        val connectionState: ConnectionState = ConnectionState.NotConnected,

        val profileConnecting: Boolean = false,
        val profileError: BandcampProfileConnectError? = null,
        val tags: List<Tag> = emptyList(),
        val isLoadingTags: Boolean = true
    )

    /**
     * This class only ever sets NotConnected or Connected; `refreshStats` leaves the other states
     * untouched.
     */
    sealed interface ConnectionState {
        object Loading : ConnectionState
        object Offline : ConnectionState
        object Connecting : ConnectionState
        object NotConnected : ConnectionState
        data class SyncInProgress(
            val username: String,
            val message: String
        ) : ConnectionState
        data class FailedToSync(
            val username: String,
            val message: String?
        ) : ConnectionState
        /**
         * `stats` is null when no Bandcamp source is active or its stats could not be read.
         */
        data class Connected(val username: String, val stats: FileMetadata?) : ConnectionState
    }
}
