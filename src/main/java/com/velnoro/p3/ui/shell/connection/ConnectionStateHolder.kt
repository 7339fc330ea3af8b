package com.velnoro.p3.ui.shell.connection

import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.ConnectionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

/**
 * Exposes the pending connection conflict to the shell as UI state and forwards
 * the user's choice back to the repository.
 */
class ConnectionStateHolder(
    private val connector: ConnectionRepository,
    scope: CoroutineScope,
) {
    /**
     * Starts collecting at once and holds null until the first snapshot arrives; mapping runs on
     * the default dispatcher, off the collector's thread.
     */
    val state: StateFlow<ConnectionUiState?> = ConnectionStateFlow(connector.snapshots())
        .flowOn(Dispatchers.Default)
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Passes the choice straight to the repository; any new state comes back through snapshots.
     */
    fun choose(choice: ConnectionChoice) {
        connector.choose(choice)
    }

    /**
     * Shorthand for the keep-both button, which needs no other choice.
     */
    fun keepBoth() = choose(ConnectionChoice.KEEP_BOTH)

    /** The dialog's Cancel: the connect that asked does not go on. */
    fun cancel() = choose(ConnectionChoice.Cancel)
}
