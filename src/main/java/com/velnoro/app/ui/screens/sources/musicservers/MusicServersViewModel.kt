/*
 * Drives the music-servers screen. A single MutableStateFlow of MusicServersScreenState holds the
 * server rows, the two-step connect form, the Funkwhale browser sign-in state and the confirmation
 * dialogs, and the public methods change it through update or updateConnect. Rows are rebuilt
 * whenever the OpenSubsonic sources, signed-in accounts, sync states or per-source track counts
 * change; loadSources supplies the counts at start and whenever the tick-interval setting emits.
 * Connecting goes through submitServerConnect and then submitDetails, which either calls
 * connectWith directly or, for Funkwhale without a token, checks the credentials and runs
 * startFunkwhaleSignIn before connectWith or updateCredentials. The sign-in coroutine, its
 * authorization URL and the held password live in fields shared across calls, and cancelSync
 * clears them before a new attempt.
 */
package com.velnoro.app.ui.screens.sources.musicservers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.opensubsonic.FunkwhaleSignInError
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicAccount
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicCredentials
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicProfile
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicRepository
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicSignInResult
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicSignInService
import com.velnoro.p3.platform.opensubsonic.SignedInAccountsMonitor
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * The dispatcher is used only for the track counting in loadSources; the default keeps that work
 * off the main thread.
 */
class MusicServersViewModel(
    private val openSubsonicRepository: OpenSubsonicRepository,
    private val openSubsonicAccountStore: SignedInAccountsMonitor,
    private val sourceRepository: SourceRepository,
    private val trackRepository: TagRepository,
    private val syncService: BackgroundSyncService,
    private val settingsStore: SourceObserver,
    private val networkAvailable: StateFlow<Boolean>,
    private val signInService: OpenSubsonicSignInService,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    ) : ViewModel() {
    /**
     * Every public method changes the screen only through this flow, usually via update so
     * concurrent changes are not lost.
     */
    private val uiStateFlow = MutableStateFlow(MusicServersScreenState())
    val uiState: StateFlow<MusicServersScreenState> = uiStateFlow.asStateFlow()

    /**
     * Per-source track counts keyed by source id. loadSources writes them and the combine in init
     * reads them, so new counts refresh rows without reloading the sources.
     */
    private val sourceStats = MutableStateFlow<Map<Long, MusicServerCounts>>(emptyMap())
    /**
     * Kept so that a newer load cancels an older one and stale counts cannot overwrite fresher
     * ones.
     */
    private var loadJob: Job? = null
    /**
     * The running browser sign-in coroutine; cancelSync cancels it, and startFunkwhaleSignIn
     * replaces it.
     */
    private var signInJob: Job? = null
    /**
     * Holds the authorization URL of the sign-in in progress so openSignInPage can reopen it;
     * cancelSync and a successful sign-in clear it.
     */
    private var pendingSessionToken: String? = null
    /**
     * Holds the password from the details step of a new Funkwhale account, so connectWith can use
     * it once the browser sign-in returns. It is cleared by a successful connect and by
     * clearPendingSignIn.
     */
    private var pendingServerUrl: String? = null

    init {
        viewModelScope.launch {
            // combine emits only after all four flows have emitted. Because sourceStats starts as
            // an empty map, rows appear before their counts and fall back to MusicServerCounts().
            // Rows are sorted case-insensitively by host, so "Alpha" comes before "beta".
            combine(
                sourceRepository.observeByType(SourceType.OpenSubsonic),
                openSubsonicAccountStore.observeAccounts(),
                syncService.observeSyncStates(),
                sourceStats,
            ) { sources, openSubsonicAccounts, syncStates, stats ->
                sources
                    .mapNotNull { source ->
                        buildRow(source, openSubsonicAccounts, syncStates, stats)
                    }
                    .sortedBy { it.source.host.lowercase() }
            }.collect { rows ->
                uiStateFlow.update { it.copy(servers = rows, isLoading = false) }
            }
        }

        viewModelScope.launch {
            // Each emission of the setting restarts loadSources, which cancels any load still
            // running.
            settingsStore.observe(SettingKeys.TickInterval.key()).collect {
                loadSources()
            }
        }

        // Loads the counts immediately instead of waiting for the setting to emit.
        loadSources()
    }

    /** Reset the connect form for a fresh server address. */
    fun resetConnectForm() {
        // A non-null connect state is what opens the form. updateConnect does nothing while
        // connect is null, so this must run before the form's other methods.
        uiStateFlow.update { it.copy(connect = MusicServerConnectState()) }
    }

    /** Pre-fill the connect form for an existing account's server and look the server up again. */
    fun prepareConnectFor(row: MusicServerRow) {
        uiStateFlow.update {
            it.copy(
                connect = MusicServerConnectState(
                    address = row.source.serverUrl,
                    username = row.source.username,
                    ownsLibrary = row.ownsLibrary,
                    reconnecting = true,
                ),
            )
        }
        // reconnecting = true makes submitServerConnect skip the existing-accounts card and go
        // straight to the details step.
        submitServerConnect()
    }

    /** Discard the connect form and any Funkwhale sign-in in progress. */
    fun clearPendingSignIn() {
        // Clearing the held password stops a later resumePendingSignIn or a finishing sign-in from
        // connecting with it.
        cancelSync()
        pendingServerUrl = null
        uiStateFlow.update { it.copy(connect = null, funkwhaleSignIn = null) }
    }

    fun onAddressChange(address: String) =
        updateConnect {
            // A new address makes the resolved server stale, so the form returns to the Address
            // step and drops the server, the existing accounts and the Bandcamp flag.
            it.copy(
                step = MusicServerConnectStep.Address,
                address = address,
                server = null,
                error = null,
                existingAccounts = emptyList(),
                isBandcamp = false,
            )
        }

    /** Continue into the details step for a new account on the resolved server. */
    fun showDetailsStep() {
        // The username is cleared because this step is for a new account on the server.
        updateConnect {
            it.copy(
                step = MusicServerConnectStep.Details,
                username = "",
                existingAccounts = emptyList(),
            )
        }
    }

    /** Jump from the already-connected card to settings for that account. */
    fun selectExistingAccount(username: String) {
        val connect = uiStateFlow.value.connect ?: return
        val server = connect.server ?: return
        // Server URLs match ignoring case. If no row matches, the form still closes and
        // settingsOpenFor keeps its previous value.
        val account = uiStateFlow.value.servers.find {
            it.source.username == username && it.source.serverUrl.equals(server.url, ignoreCase = true)
        }
        uiStateFlow.update { it.copy(connect = null, settingsOpenFor = account?.source?.id ?: it.settingsOpenFor) }
    }

    fun onUsernameChange(username: String) =
        updateConnect {
            it.copy(
                username = username,
                error = null,
            )
        }

    fun onTokenChange(token: String) =
        updateConnect {
            it.copy(
                funkwhaleToken = token,
                error = null,
            )
        }

    fun onOwnsLibraryChange(ownsLibrary: Boolean) = updateConnect { it.copy(ownsLibrary = ownsLibrary) }

    /** Return to the address step, keeping the entered input. */
    fun showSignInStep() =
        updateConnect { it.copy(step = MusicServerConnectStep.Address, error = null) }

    /**
     * Step one of connect: look up the server at the entered address. Shows the
     * error on failure; otherwise records the resolved server and its existing
     * accounts, or flags a Bandcamp server while offline.
     */
    fun submitServerConnect() {
        // The form must be open and canConnect must hold. isDetecting is set before the launch so
        // progress shows at once.
        val connect = uiStateFlow.value.connect ?: return
        if (!connect.canConnect) return
        updateConnect { it.copy(isDetecting = true, error = null) }
        viewModelScope.launch {
            // A null address is sent as an empty string.
            val result = openSubsonicRepository.connect(connect.address.orEmpty())
            result.fold(
                ifLeft = { error ->
                    updateConnect { it.copy(isDetecting = false, error = error) }
                },
                ifRight = { server ->
                    val existingAccounts = openSubsonicRepository.existingAccountsFor(server.url)

                    updateConnect {
                        // Order matters. The offline Bandcamp check comes first, so it wins even
                        // while reconnecting and leaves server unset. The existing-accounts card
                        // appears only for new connects. Every other case moves to the details
                        // step.
                        when {
                            // A Bandcamp server can't be continued without network.
                            server.profile == OpenSubsonicProfile.Bandcamp && !networkAvailable.value -> {
                                it.copy(isDetecting = false, isBandcamp = true)
                            }
                            existingAccounts.isNotEmpty() && !it.reconnecting -> {
                                it.copy(
                                    isDetecting = false,
                                    server = server,
                                    existingAccounts = existingAccounts,
                                )
                            }
                            else -> {
                                it.copy(
                                    isDetecting = false,
                                    step = MusicServerConnectStep.Details,
                                    server = server,
                                )
                            }
                        }
                    }
                },
            )
        }
    }

    /**
     * Step two of connect: signs in to the resolved server. Funkwhale servers
     * without an API token first check the credentials and then go through the
     * browser sign-in.
     */
    fun submitDetails(password: String) {
        // A resolved server and credentials accepted by canSubmitCredentials are required;
        // otherwise the call does nothing.
        val connect = uiStateFlow.value.connect ?: return
        val server = connect.server ?: return
        if (!connect.canSubmitCredentials(password)) return
        // Funkwhale without a token needs two checks: the credentials against the server, then the
        // browser sign-in.
        if (server.profile is OpenSubsonicProfile.Funkwhale && !connect.useFunkwhaleToken) {
            updateConnect { it.copy(isConnecting = true, error = null) }
            viewModelScope.launch {
                // A null result means the credentials were accepted; anything else is shown as the
                // form error.
                val error = openSubsonicRepository.verifyCredentials(server, connect.username, password)
                if (error != null) {
                    updateConnect { it.copy(isConnecting = false, error = error) }
                    return@launch
                }
                // The password waits in pendingServerUrl until startFunkwhaleSignIn finishes and
                // passes it to connectWith.
                pendingServerUrl = password
                startFunkwhaleSignIn(server.url, connect.username.trim(), null)
            }
            return
        }
        val token = connect.funkwhaleToken
        // A blank token is ignored. With useFunkwhaleToken on and a token of "  ", credentials
        // stay null and a plain password sign-in follows.
        val apiToken = if (connect.useFunkwhaleToken && token.isNotBlank()) token else null
        val credentials = apiToken?.let { OpenSubsonicCredentials.fromApiToken(it) }
        connectWith(password, credentials)
    }

    /** Start the Funkwhale sign-in again for a signed-in account. */
    fun reconnect(row: MusicServerRow) {
        // Only signed-in rows can restart the browser sign-in; the row's source becomes
        // authSource, so success updates its credentials.
        if (!row.signedIn) return
        startFunkwhaleSignIn(row.source.serverUrl, row.source.username, row.source)
    }

    /** Open the pending Funkwhale sign-in page again. */
    fun openSignInPage() {
        // The stored value is the session's authorization URL.
        val token = pendingSessionToken
        if (token != null) {
            signInService.openInBrowser(token)
        }
    }

    /** Restart the Funkwhale sign-in attempt for the current server. */
    fun retrySignIn() {
        val signIn = uiStateFlow.value.funkwhaleSignIn ?: return
        // An existing source's URL and username come first. Otherwise the form's resolved server
        // and trimmed username are used, and nothing happens if either is missing.
        val authSource = signIn.source
        val address = authSource?.serverUrl ?: uiStateFlow.value.connect?.server?.url ?: return
        val username = authSource?.username ?: uiStateFlow.value.connect?.username?.trim() ?: return
        startFunkwhaleSignIn(address, username, authSource)
    }

    /**
     * Abort the Funkwhale sign-in attempt. A reconnect of an existing account
     * closes the sign-in state; a new account is marked as not finished.
     */
    fun cancelSignIn() {
        // cancelSync runs first so the waiting coroutine stops before the state changes under it.
        cancelSync()
        uiStateFlow.update { state ->
            val signIn = state.funkwhaleSignIn
            // With no sign-in there is nothing to change. A reconnect simply closes the sign-in
            // state. A new account stays on DidntFinish so the user can retry or resume.
            when {
                signIn == null -> state
                signIn.source != null -> state.copy(funkwhaleSignIn = null)
                else -> state.copy(
                    funkwhaleSignIn = signIn.copy(
                        phase = FunkwhaleSignInPhase.DidntFinish,
                        persistError = false,
                    ),
                )
            }
        }
    }

    /**
     * Clear the Funkwhale sign-in state and, for a new account, connect again
     * with the held password.
     */
    fun resumePendingSignIn() {
        val signIn = uiStateFlow.value.funkwhaleSignIn ?: return
        cancelSync()
        uiStateFlow.update { it.copy(funkwhaleSignIn = null) }
        // A reconnect has no held password and no form to finish, so it stops after clearing the
        // state.
        if (signIn.source != null) return

        val serverUrl = pendingServerUrl ?: return
        // This connects with the held password and no Funkwhale credentials.
        connectWith(serverUrl, null)
    }

    /** Dismiss the Funkwhale sign-in state. */
    fun dismissSignInError() {
        cancelSync()
        uiStateFlow.update { it.copy(funkwhaleSignIn = null) }
        // The form, if still open, leaves its connecting state so it can be submitted again.
        updateConnect { it.copy(isConnecting = false) }
    }

    private fun cancelSync() {
        val job = signInJob
        // signInService.cancel runs only while the job is active. The job and the token are
        // cleared in every case.
        if (job?.isActive == true) {
            job.cancel()
            signInService.cancel()
        }
        signInJob = null
        pendingSessionToken = null
    }

    fun syncNow(row: MusicServerRow) {
        // Sync is requested only for signed-in rows.
        if (row.signedIn) {
            syncService.requestSync(row.source)
        }
    }

    /** Open the settings for an account, or close them if they are already open. */
    fun openSettingsFor(row: MusicServerRow) {
        uiStateFlow.update {
            // The settings toggle per row. If they are open for id 5, tapping row 5 closes them
            // and tapping row 7 switches to 7.
            it.copy(settingsOpenFor = if (it.settingsOpenFor == row.source.id) null else row.source.id)
        }
    }

    fun setOwnsLibraryFor(h: MusicServerRow, enabled: Boolean) {
        // ownsLibrary may be null. With null, both true and false differ from it, so either choice
        // goes ahead.
        if (h.ownsLibrary == enabled) return

        if (enabled) {
            // Open the confirmation with an unknown total, then fill in the track count.
            uiStateFlow.update { it.copy(confirmWholeLibrary = WholeLibraryConfirmation(h.source, null)) }
            viewModelScope.launch {
                // countTracks runs after the dialog is shown, so the dialog may already be closed
                // or replaced when the total arrives.
                val total = openSubsonicRepository.countTracks(h.source)
                // Only apply if this confirmation is still open for the same source.
                uiStateFlow.update { state ->
                    val open = state.confirmWholeLibrary
                    // The total is written only if the same source's confirmation is still open.
                    if (open != null && open.source == h.source) {
                        state.copy(confirmWholeLibrary = open.copy(trackCount = total))
                    } else {
                        state
                    }
                }
            }
            return
        }

        applyOwnsLibrary(h.source, false)
    }

    /** User confirmed they want to import their whole library from the server. */
    fun confirmWholeLibrary() {
        val confirmation = uiStateFlow.value.confirmWholeLibrary ?: return
        // The dialog closes before the change is applied, so a repeated confirm finds null and
        // returns.
        uiStateFlow.update { it.copy(confirmWholeLibrary = null) }
        applyOwnsLibrary(confirmation.source, true)
    }

    /** User backed down from the whole-library import; nothing changes. */
    fun cancelWholeLibrary() {
        uiStateFlow.update { it.copy(confirmWholeLibrary = null) }
    }

    private fun applyOwnsLibrary(source: Source.OpenSubsonic, owns: Boolean) {
        // The update is optimistic. The row changes locally before the repository call. If the
        // source is not among the rows, nothing happens and nothing is persisted.
        val row = uiStateFlow.value.servers.firstOrNull { it.source == source } ?: return
        uiStateFlow.update {
            it.copy(
                servers = it.servers.map { server ->
                    if (server.source == row.source) {
                        server.copy(ownsLibrary = owns)
                    } else {
                        server
                    }
                },
            )
        }
        openSubsonicRepository.setOwnsLibrary(row.source, owns)
        // A sync is requested so the changed library scope takes effect.
        syncService.requestSync(row.source)
    }

    fun requestDisconnect(row: MusicServerRow) {
        uiStateFlow.update { it.copy(confirmDisconnect = row.source) }
    }

    fun cancelDisconnect() {
        uiStateFlow.update { it.copy(confirmDisconnect = null) }
    }

    fun removeSource() {
        val source = uiStateFlow.value.confirmDisconnect ?: return
        // The row disappears at once instead of waiting for the repository's source flow to emit.
        uiStateFlow.update {
            it.copy(
                servers = it.servers.filterNot { row -> row.source == source },
                confirmDisconnect = null,
            )
        }
        openSubsonicRepository.remove(source)
        // Clearing the source's sync data runs in a coroutine after the removal call.
        viewModelScope.launch {
            syncService.clearSource(source)
        }
    }

    private fun updateConnect(transform: (MusicServerConnectState) -> MusicServerConnectState) {
        uiStateFlow.update { state ->
            val connect = state.connect ?: return@update state
            state.copy(connect = transform(connect))
        }
    }

    private fun loadSources() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Only OpenSubsonic sources are counted; other source kinds are filtered out.
            val sources = sourceRepository
                .getByType(SourceType.OpenSubsonic)
                .mapNotNull { it.source as? Source.OpenSubsonic }
            val counts = withContext(dispatcher) {
                sources.associate { sourceModel ->
                    val tracks = trackRepository.getAllTracksBySource(sourceModel).getOrNull() ?: emptyList()
                    sourceModel.id to summarize(sourceModel, tracks)
                }
            }
            // Assigning the map re-runs the combine in init, which rebuilds every row with the new
            // counts.
            sourceStats.value = counts
        }
    }

    private fun buildRow(
        info: SourceInfo,
        openSubsonicAccounts: List<OpenSubsonicAccount>,
        syncStates: Map<Source, SyncState>,
        stats: Map<Long, MusicServerCounts>,
    ): MusicServerRow? {
        // A non-OpenSubsonic source returns null and mapNotNull drops it.
        val source = info.source as? Source.OpenSubsonic ?: return null
        // The account is matched by the key built from the server URL and username; without a
        // match, the row is not signed in and profile and ownsLibrary are null.
        val account = openSubsonicAccounts.find {
            it.key == OpenSubsonicAccount.keyFor(
                source.serverUrl,
                source.username,
            )
        }
        // signInRejected covers an Unauthorised status or a disconnected pause. unreachable covers
        // any other paused state.
        val syncState = syncStates[source]
        return MusicServerRow(
            source = source,
            profile = account?.profile,
            signedIn = account != null,
            signInRejected = info.status == SourceStatus.Unauthorised ||
                syncState is SyncState.PausedState.DisconnectedState,
            ownsLibrary = account?.ownsLibrary,
            counts = stats[source.id] ?: MusicServerCounts(),
            lastSyncedAt = info.lastSuccessfulSyncAt,
            syncing = syncState is SyncState.Completed,
            syncDone = (syncState as? SyncState.Completed)?.done ?: 0,
            syncTotal = (syncState as? SyncState.Completed)?.total,
            unreachable = syncState is SyncState.PausedState && syncState !is SyncState.PausedState.DisconnectedState,
            uploadsMissing = account?.uploadsMissing == true,
        )
    }

    /** Connects the account from the connect form, optionally with Funkwhale credentials. */
    private fun connectWith(password: String, credentials: OpenSubsonicCredentials?) {
        // The form and server are read once here, so later edits to the form do not affect this
        // sign-in.
        val connect = uiStateFlow.value.connect ?: return
        val server = connect.server ?: return
        updateConnect { it.copy(isConnecting = true, error = null) }
        viewModelScope.launch {
            val result = openSubsonicRepository.signIn(
                server,
                connect.username,
                password,
                null,
                credentials,
                connect.ownsLibrary,
                networkAvailable.value,
            )
            // On success the held password, the form and the sign-in state are all cleared, and
            // only an Added outcome requests a sync. On failure the sign-in state closes and the
            // error is shown in the form.
            when (result) {
                is Either.Right -> {
                    pendingServerUrl = null
                    uiStateFlow.update { it.copy(connect = null, funkwhaleSignIn = null) }
                    val outcome = result.value
                    if (outcome is OpenSubsonicSignInResult.Added) {
                        syncService.requestSync(outcome.source)
                    }
                }
                is Either.Left -> {
                    uiStateFlow.update { it.copy(funkwhaleSignIn = null) }
                    updateConnect { it.copy(isConnecting = false, error = result.value) }
                }
            }
        }
    }

    /**
     * Runs the browser-based Funkwhale sign-in, then either updates
     * [authSource]'s credentials or finishes connecting the new account.
     */
    private fun startFunkwhaleSignIn(address: String, username: String, authSource: Source.OpenSubsonic?) {
        // cancelSync first, so at most one sign-in coroutine and one session token are live.
        cancelSync()
        // The sign-in state shows only the host part of the address.
        val displayAddress = MusicServerTexts.hostOf(address)
        signInJob = viewModelScope.launch {
            val session = when (val started = openSubsonicRepository.beginFunkwhaleSignIn(address)) {
                is Either.Right -> started.value
                is Either.Left -> {
                    handleSignInError(started.value, displayAddress, authSource)
                    return@launch
                }
            }
            pendingSessionToken = session.authorizationUrl
            uiStateFlow.update {
                it.copy(
                    funkwhaleSignIn = FunkwhaleSignInState(
                        address = displayAddress,
                        phase = FunkwhaleSignInPhase.Waiting,
                        source = authSource,
                    ),
                )
            }
            // CancellationException is rethrown so cancelSync really stops the coroutine. Any
            // other failure becomes a null code and ends in DidntFinish.
            val code = try {
                signInService.awaitAuthorizationCode(session.authorizationUrl, session.client.redirectUri)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (code == null) {
                showSignInFailed(displayAddress, authSource, false)
                return@launch
            }
            when (val result = openSubsonicRepository.completeFunkwhaleSignIn(session, code, username)) {
                is Either.Right -> {
                    pendingSessionToken = null
                    // An existing source gets the new credentials and a sync. A new account
                    // continues with the held password.
                    if (authSource != null) {
                        openSubsonicRepository.updateCredentials(authSource, result.value)
                        uiStateFlow.update { it.copy(funkwhaleSignIn = null) }
                        syncService.requestSync(authSource)
                    } else {
                        val password = pendingServerUrl
                        // No held password, for example after clearPendingSignIn, means there is
                        // nothing to connect. The sign-in closes and the form is released.
                        if (password == null) {
                            uiStateFlow.update { it.copy(funkwhaleSignIn = null) }
                            updateConnect { it.copy(isConnecting = false) }
                        } else {
                            connectWith(password, result.value)
                        }
                    }
                }
                is Either.Left -> showSignInFailed(
                    displayAddress,
                    authSource,
                    result.value == FunkwhaleSignInError.SaveFailed,
                )
            }
        }
    }

    /** Falls back to API token entry when browser sign-in is unavailable; otherwise shows the failure. */
    private fun handleSignInError(error: FunkwhaleSignInError, address: String, authSource: Source.OpenSubsonic?) {
        // Only TokenRequired falls back to token entry; every other error ends in DidntFinish.
        if (error != FunkwhaleSignInError.TokenRequired) {
            showSignInFailed(address, authSource, false)
            return
        }
        uiStateFlow.update { it.copy(funkwhaleSignIn = null) }
        // For an existing source the form is reopened through prepareConnectFor, which also looks
        // the server up again, and then switched to token entry. If the row is gone, it stops
        // there.
        if (authSource != null) {
            val row = uiStateFlow.value.servers.firstOrNull { it.source == authSource } ?: return
            prepareConnectFor(row)
            updateConnect { it.copy(useFunkwhaleToken = true) }
            return
        }
        updateConnect { it.copy(isConnecting = false, useFunkwhaleToken = true) }
    }

    private fun showSignInFailed(address: String, authSource: Source.OpenSubsonic?, persistError: Boolean) {
        // Replaces any current sign-in state with DidntFinish for the same source, which
        // retrySignIn and resumePendingSignIn then read.
        uiStateFlow.update {
            it.copy(
                funkwhaleSignIn = FunkwhaleSignInState(
                    address = address,
                    phase = FunkwhaleSignInPhase.DidntFinish,
                    source = authSource,
                    persistError = persistError,
                ),
            )
        }
    }
}
