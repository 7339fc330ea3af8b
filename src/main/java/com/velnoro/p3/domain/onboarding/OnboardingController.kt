package com.velnoro.p3.domain.onboarding

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.rekordbox.DefaultRekordboxConnector
import com.velnoro.p3.platform.rekordbox.RekordboxLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Decides whether the first run's onboarding shows, and remembers when it is finished or skipped.
 *
 * Onboarding is [OnboardingState.Required] for a new user: the settings don't say it was finished
 * and the library holds no tracks. While it runs, the controller keeps the source being connected
 * ([select]; [pin] while its connect is under way, [setAlias] for the note it failed with) and
 * whether that connect failed ([profile]).
 */
class OnboardingController(
    private val repository: PreferencesRepository,
    private val analytics: AnalyticsTracker,
    private val trackDao: TrackDao,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** The source being connected and how its connect went. */
    data class Profile(
        val selected: SourceId? = null,
        val pinned: Set<SourceId> = emptySet(),
        val aliases: Map<SourceId, String> = emptyMap(),
        val connecting: Boolean = false,
        val errorMessage: String? = null,
    )

    private val mutableState = MutableStateFlow<OnboardingState>(OnboardingState.Initial)
    val state: StateFlow<OnboardingState> = mutableState.asStateFlow()

    private val mutableProfile = MutableStateFlow(Profile())
    val profile: StateFlow<Profile> = mutableProfile.asStateFlow()

    private var onComplete: () -> Unit = {}

    init {
        scope.launch {
            // The library is read only when the settings don't already say onboarding is done.
            val done = repository.isOnboardingCompleted() || trackDao.getLibraryTracks().isNotEmpty()
            mutableState.compareAndSet(OnboardingState.Initial, if (done) OnboardingState.Completed else OnboardingState.Required)
        }
    }

    /** Onboarding is finished (or skipped): it is remembered and the listener is told. */
    fun complete() {
        repository.setOnboardingCompleted(true)
        mutableState.value = OnboardingState.Completed
        analytics.track("onboarding.completed")
        onComplete()
    }

    /** The precondition that ends onboarding holds (the setup is complete). */
    fun onPreconditionMet() = complete()

    /**
     * Starts onboarding over; a library [restoredFromState] from a backup needs none, so it stays
     * completed. [onComplete] runs once the state is set.
     */
    fun reset(restoredFromState: Boolean = false, onComplete: () -> Unit = {}) {
        repository.setOnboardingCompleted(restoredFromState)
        mutableProfile.value = Profile()
        mutableState.value = if (restoredFromState) OnboardingState.Completed else OnboardingState.Required
        onComplete()
    }

    /** [listener] runs when onboarding completes; with [runIfCompleted] it also runs now if it already has. */
    fun setOnComplete(runIfCompleted: Boolean, listener: () -> Unit) {
        onComplete = listener
        if (runIfCompleted && state.value == OnboardingState.Completed) listener()
    }

    fun select(id: SourceId) = mutableProfile.update { it.copy(selected = id) }

    /** The selected source's connect is under way. */
    fun pin() = mutableProfile.update { p -> p.selected?.let { p.copy(pinned = p.pinned + it) } ?: p }

    fun unpin() = mutableProfile.update { p -> p.selected?.let { p.copy(pinned = p.pinned - it) } ?: p }

    /** The note shown with the selected source; null clears it. */
    fun setAlias(alias: String?) = mutableProfile.update { p ->
        val id = p.selected ?: return@update p
        p.copy(aliases = if (alias == null) p.aliases - id else p.aliases + (id to alias))
    }

    fun startConnecting() = mutableProfile.update { it.copy(connecting = true, errorMessage = null) }

    fun finishConnecting() = mutableProfile.update { it.copy(connecting = false, errorMessage = null) }

    fun failConnecting(message: String) = mutableProfile.update { it.copy(connecting = false, errorMessage = message) }

    /** The onboarding's usage-data switch. */
    /**
     * Connects the Rekordbox library in the folder at [path] once [consent] is given for it: the
     * folder must hold a library, and its path is kept as the library the Rekordbox source syncs.
     */
    suspend fun importRekordboxCollection(path: String, consent: suspend (String) -> Boolean): RekordboxLibrary {
        val library = DefaultRekordboxConnector().connect(path)
        if (library !is RekordboxLibrary.ConnectResultConnected) return library
        if (!consent(library.path)) return RekordboxLibrary.ConnectResultFailed(library.path, "The library wasn’t connected.")
        repository.setRekordboxLibraryPath(library.path)
        return library
    }

    fun setSyncEnabled(enabled: Boolean) = repository.setAnalyticsEnabled(enabled)

    fun close() = scope.cancel()
}
