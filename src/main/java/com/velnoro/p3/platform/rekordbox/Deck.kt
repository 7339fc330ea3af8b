package com.velnoro.p3.platform.rekordbox

import com.velnoro.p3.domain.PreferencesRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

enum class RekordboxLiveWriteCheckStatus { PASSED, FAILED, WARNING, INFO }

/** One check run before live sync writes into Rekordbox's library. */
data class LiveWriteCheck(val title: String, val detail: String?, val status: RekordboxLiveWriteCheckStatus)

/** The test that adds a playlist to Rekordbox and asks the user whether it shows. */
sealed interface LiveWriteTestState {
    data object LiveWriteTestIdle : LiveWriteTestState
    data object LiveWriteTestRunning : LiveWriteTestState
    data class LiveWriteTestFailed(val message: String) : LiveWriteTestState
    data object LiveWriteTestPassed : LiveWriteTestState
    data class LiveWriteTestAdded(val playlistName: String) : LiveWriteTestState
}

/** Where live sync into Rekordbox stands: its checks, its test and whether it is on. */
data class DeckStatus(
    val isEnabled: Boolean = false,
    val liveSyncEnabled: Boolean = false,
    val isChecking: Boolean = false,
    val isSyncing: Boolean = false,
    val needsRestart: Boolean = false,
    val needsTest: Boolean = false,
    val fallbackReason: String? = null,
    val note: String? = null,
    val checks: List<LiveWriteCheck> = emptyList(),
    val testState: LiveWriteTestState = LiveWriteTestState.LiveWriteTestIdle,
) {
    /** The checks have run, so the section has something to show. */
    val isReady: Boolean get() = checks.isNotEmpty()
}

/**
 * Live sync into Rekordbox's own library (master.db). Stand-in: that database is encrypted and
 * owned by the running Rekordbox, a host program that is not rebuilt here. The checks look at the
 * library folder for real; writing is refused with the reason, and the XML export stays the way in.
 */
class Deck(private val preferences: PreferencesRepository) {
    private val state = MutableStateFlow<DeckStatus?>(null)
    val connectionState: StateFlow<DeckStatus?> = state.asStateFlow()

    suspend fun load() {
        state.value = (state.value ?: DeckStatus()).copy(isChecking = true)
        val folder = File(preferences.rekordboxLibraryPath)
        val database = File(folder, "master.db").isFile
        val checks = listOf(
            LiveWriteCheck("Rekordbox library", folder.path, if (folder.isDirectory) RekordboxLiveWriteCheckStatus.PASSED else RekordboxLiveWriteCheckStatus.FAILED),
            LiveWriteCheck("Rekordbox database", "master.db", if (database) RekordboxLiveWriteCheckStatus.PASSED else RekordboxLiveWriteCheckStatus.FAILED),
            LiveWriteCheck("Writing playlists", UNAVAILABLE, RekordboxLiveWriteCheckStatus.FAILED),
        )
        state.value = DeckStatus(checks = checks, fallbackReason = UNAVAILABLE)
    }

    suspend fun prepare() = load()

    suspend fun start() = load()

    suspend fun enable(enabled: Boolean) = applyEnabled(enabled)

    suspend fun applyEnabled(enabled: Boolean) = setEnabled(enabled)

    fun toggle(enabled: Boolean) = setEnabled(enabled)

    /** Live sync stays off: nothing can write into Rekordbox's database here. */
    fun setEnabled(enabled: Boolean) {
        state.update { (it ?: DeckStatus()).copy(isEnabled = false, liveSyncEnabled = false, fallbackReason = UNAVAILABLE) }
    }

    private companion object {
        const val UNAVAILABLE = "Tangle can’t write into Rekordbox’s database on this computer. Sync from the XML export instead."
    }
}
