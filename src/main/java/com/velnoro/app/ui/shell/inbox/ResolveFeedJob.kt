package com.velnoro.app.ui.shell.inbox

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Resolves [query] into something to follow and shows the answer in the draft.
 * Unless [fromEnter], typing is given a moment to settle first.
 */
internal fun InboxViewModel.resolveFeed(query: String, fromEnter: Boolean) {
    // Each new query cancels the pending one, so only the latest typing's delay and answer can
    // land.
    job?.cancel()
    job = scope.launch {
        // Let typing settle unless Enter asked for it right away.
        if (!fromEnter) delay(700L)
        // Show the detecting stage while resolving.
        draft.update { it?.copy(phase = FollowState.Detecting) }
        // The follow and authorised flags are read as they stand once the delay has passed, not
        // when typing began.
        val result = inboxRepository.resolveFeed(
            input = query,
            wantFollowing = followFlag.value,
            authorisedOnly = enabledFlag.value,
        )
        // A failed call becomes an "unreachable" problem, so the draft never stays in Detecting.
        val phase = result.fold(
            onSuccess = { response ->
                val entry = response.found
                when {
                    // A reported problem wins over any found entry; retry is offered only for
                    // music_server while authorisedFeed is on.
                    response.problem != null -> FollowState.Problem(
                        InboxStrings.followErrorMessage(response.problem!!, response.problemHost),
                        offersMusicServer = response.problem == "music_server" && enabledFlag.value,
                    )
                    // A found feed with options goes to the confirm stage, the first option preselected.
                    entry != null && response.options.isNotEmpty() -> FollowState.Found(
                        entry,
                        response.options,
                        response.options.first().url,
                    )
                    else -> FollowState.Problem(
                        InboxStrings.followErrorMessage("nothing_to_follow", null),
                        offersMusicServer = false,
                    )
                }
            },
            onFailure = {
                FollowState.Problem(InboxStrings.followErrorMessage("unreachable", "Tangle"), offersMusicServer = false)
            },
        )
        // Only apply this answer if the draft still holds the query it was asked with.
        draft.update { current ->
            if (current?.address?.trim() != query) current else current.copy(phase = phase)
        }
    }
}
