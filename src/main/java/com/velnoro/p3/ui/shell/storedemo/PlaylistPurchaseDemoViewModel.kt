/*
 * Runs the playlist purchase demo on a background scope: loading publishes a Searching state, then
 * after a pause rebuilds the rows whenever the owned keys change. Purchasing marks the state
 * Purchasing, buys the Available rows after a delay and returns to Ready. clear() stops loading
 * and nulls the state.
 */
package com.velnoro.p3.ui.shell.storedemo

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.storedemo.PurchaseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class PlaylistPurchaseDemoViewModel(
    private val demoStoreRepository: PurchaseRepository,
    private val library: TagRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var purchaseJob: Job? = null
    private var tracks: List<Track2> = emptyList()

    private val _state = MutableStateFlow<PlaylistPurchaseDemoState?>(null)
    val state: StateFlow<PlaylistPurchaseDemoState?> = _state.asStateFlow()

    fun loadPlaylist(playlist: Tag) {
        // Only one playlist load runs at a time, since an old collector would keep overwriting
        // rows for the new playlist.
        purchaseJob?.cancel()
        // The store is read once here and captured by the collector, so rows follow that store
        // until the next load.
        val store = demoStoreRepository.storeFlow().value

        _state.value = PlaylistPurchaseDemoState(store = store, playlistName = playlist.name)

        purchaseJob = scope.launch {
            val all = library.getAllTracksByTag(playlist).first()
            tracks = sortByTagPosition(all, playlist)

            delay(InitialDelayMillis)
            // Rebuild the rows whenever the owned keys change
            demoStoreRepository.ownedKeys().collect { keysByStore ->
                _state.update { current ->
                    current ?: return@update null

                    // Only the first owned-keys emission moves Searching to Ready, and a
                    // Purchasing phase survives rebuilds.
                    val phase = if (current.phase == PurchaseDemoPhase.Searching) {
                        PurchaseDemoPhase.Ready
                    } else {
                        current.phase
                    }

                    val owned = keysByStore[store].orEmpty()
                    current.copy(
                        phase = phase,
                        rows = buildRows(tracks, store, owned),
                    )
                }
            }
        }
    }

    fun purchase() {
        val current = _state.value ?: return
        // Purchases start only from Ready with at least one Available row, so repeated taps during
        // Purchasing are ignored.
        if (current.phase != PurchaseDemoPhase.Ready) return
        if (current.purchasableRowCount == 0) return

        _state.value = current.copy(phase = PurchaseDemoPhase.Purchasing)

        scope.launch {
            delay(PurchaseDelayMillis)
            // Keys come from the snapshot taken when purchase was called, not from rows rebuilt
            // during the delay.
            val keys = current.rows.filter { it.status is PurchaseStatus.Available }.map { it.key }
            demoStoreRepository.purchase(current.store, keys)
            _state.update { it?.copy(phase = PurchaseDemoPhase.Ready) }
        }
    }

    fun clear() {
        purchaseJob?.cancel()
        purchaseJob = null
        tracks = emptyList()
        // With the state null, a pending update leaves it null instead of bringing back a cleared
        // screen.
        _state.value = null
    }

    private companion object {
        private const val InitialDelayMillis = 1400L
        private const val PurchaseDelayMillis = 2000L
    }
}
