package com.velnoro.p3.ui.shell.accountswitch

import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.sync.collection.CollectionSyncAccountSwitchGate
import com.velnoro.p3.domain.sync.collection.CollectionSyncStore
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.texts.LibraryConflictTexts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes the collection-sync account-switch gate as [uiState] for the prompt sheet.
 *
 * [notNow] parks the current gate state in the feedback surface, which hides the sheet for
 * that state; the feedback entry's "Choose" action calls [reopen] to bring the sheet back.
 */
class AccountSwitchViewModel(
    private val accountSwitchGate: CollectionSyncAccountSwitchGate,
    private val collectionSync: CollectionSyncStore,
    private val feedbackDispatcher: FeedbackSink,
    private val scope: CoroutineScope,
    private val errorReporter: AppLogger,
) {
    /**
     * Eager sharing keeps the latest gate state readable through value, so notNow works even
     * when nothing collects uiState.
     */
    private val gateState = accountSwitchGate.state()
        .stateIn(scope, SharingStarted.Eagerly, null)

    private val pendingPrompt = MutableStateFlow<CollectionSyncAccountSwitchGate.GateState?>(null)

    /**
     * Guards against a second choice while the first one is still being applied.
     */
    private val applying = MutableStateFlow(false)

    /**
     * The sheet is hidden when there is no gate state or when the current state equals the parked
     * one; a new gate state that differs from the parked one shows the sheet again.
     */
    val uiState: StateFlow<AccountSwitchPromptUiState?> = combine(gateState, pendingPrompt, applying) { gate, pending, isApplying ->
        if (gate == null || gate == pending) {
            null
        } else {
            AccountSwitchPromptUiState(
                previousAccount = LibraryConflictTexts.orAnotherAccount(gate.signedInUid),
                newAccount = LibraryConflictTexts.orThisAccount(gate.linkedUid),
                applying = isApplying,
            )
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * This also runs on the initial null values, so any leftover entry in the group is dismissed
     * at start.
     */
    init {
        // Withdraws the feedback entry once the parked gate state is no longer the current one.
        combine(gateState, pendingPrompt) { gate, pending -> gate != null && gate == pending }
            .onEach { dismissed -> if (!dismissed) feedbackDispatcher.dismiss(COLLECTION_SYNC_ACCOUNT_SWITCH_FEEDBACK_GROUP) }
            .launchIn(scope)
    }

    fun notNow() {
        // With no current gate state, nothing is parked and no feedback is posted.
        val gate = gateState.value ?: return
        pendingPrompt.value = gate
        // The entry is not dismissible, so it only goes away through reopen or a change of gate
        // state.
        feedbackDispatcher.post(
            FeedbackMessage(
                groupKey = COLLECTION_SYNC_ACCOUNT_SWITCH_FEEDBACK_GROUP,
                title = "Cloud library updates are paused",
                summary = "Choose what happens to the library on this device.",
                actionLabel = "Choose",
                onAction = ::reopen,
                dismissible = false,
                intent = FeedbackIntent.ACCOUNT_SWITCH,
            ),
        )
    }

    fun reopen() {
        pendingPrompt.value = null
    }

    fun choose(choice: CollectionSyncAccountSwitchGate.Choice) {
        // A second call while a choice is in flight is dropped, not queued.
        if (applying.value) return
        applying.value = true
        scope.launch {
            try {
                // Sync resumes only when the gate reports the choice as applied; a false result
                // leaves sync paused without logging.
                val applied = accountSwitchGate.applyChoice(choice)
                if (applied) collectionSync.resume()
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the scope can stop the coroutine; other failures are
                // only logged.
                throw cancellation
            } catch (exception: Exception) {
                errorReporter.error("AccountSwitchPrompt", exception) {
                    "Could not apply the account switch choice $choice"
                }
            } finally {
                // Cleared on success, failure and cancellation alike, so a later choice is never
                // blocked.
                applying.value = false
            }
        }
    }

    private companion object {
        private const val COLLECTION_SYNC_ACCOUNT_SWITCH_FEEDBACK_GROUP = "collection-sync-account-switch"
    }
}
