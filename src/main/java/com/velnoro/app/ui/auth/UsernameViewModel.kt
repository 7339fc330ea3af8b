package com.velnoro.app.ui.auth

import com.velnoro.p3.platform.auth.AuthRepository
import com.velnoro.p3.platform.auth.UsernameResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the stateful username-claim coordination: it holds the [UsernameClaimState]
 * and
 * runs the claim against the account service inside the supplied [scope].
 */
class UsernameViewModel(
    private val service: AuthRepository,
    private val scope: CoroutineScope,
) {
    /**
     * The saving flag is the latch: while true, edits are ignored and a new submit is refused by
     * isClaimableAs.
     */
    private val mutableState = MutableStateFlow(UsernameClaimState())
    val state: StateFlow<UsernameClaimState> = mutableState.asStateFlow()

    /** Keep at most 25 characters as the user types; ignored mid-save. */
    fun onInputChanged(value: String) {
        // Edits during a save are dropped so the input being claimed stays what the user sees.
        if (mutableState.value.isSaving) return
        mutableState.value = mutableState.value.copy(
            input = value.take(25),
            error = null,
        )
    }

    /** Reset to an empty claim state. */
    fun clearState() {
        mutableState.value = UsernameClaimState()
    }

    /**
     * Claim the input when [currentUsername] allows it: take the saving latch,
     * claim inside the scope, and map failure through the friendly error. A
     * call that is not claimable against [currentUsername] is ignored.
     */
    fun submitUsername(currentUsername: String?) {
        // Snapshot taken before launching, so the claim sends the input as it was at submit time.
        val current = mutableState.value
        if (!current.isClaimableAs(currentUsername)) return
        mutableState.value = current.copy(isSaving = true, error = null)
        scope.launch {
            // Results are applied with copy on the latest state, so only saving and the claimed
            // name or error change.
            when (val result = service.claimUsername(current.input)) {
                is UsernameResult.UsernameAvailable -> mutableState.value = mutableState.value.copy(isSaving = false, claimed = result.username)
                else -> mutableState.value = mutableState.value.copy(isSaving = false, error = usernameErrorMessage(result))
            }
        }
    }

}
