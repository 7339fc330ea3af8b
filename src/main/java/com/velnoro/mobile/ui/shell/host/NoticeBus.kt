package com.velnoro.mobile.ui.shell.host

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Shared flow of notice and dismissal events for the shell host; when the
 * buffer is full the oldest event is dropped.
 */
class NoticeBus {
    /**
     * With no subscribers, tryEmit still succeeds but the event is not buffered, so it is lost;
     * the extra capacity of four only holds events for slow collectors.
     */
    private val mutableEvents = MutableSharedFlow<DetailsRequest>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<DetailsRequest> = mutableEvents.asSharedFlow()

    private companion object {
        // How long to wait for a subscriber before emitting anyway.
        private val subscriberAttachTimeoutSeconds = 10.seconds
    }

    // Non-blocking emit.
    fun postNotice(caption: String) {
        // tryEmit never suspends; with DROP_OLDEST it always returns true, so a fifth unread event
        // pushes out the oldest one.
        mutableEvents.tryEmit(DetailsRequest.ShowLibraryItem(caption))
    }

    // Waits for a subscriber, then emits; bounded so it never hangs if
    // nothing ever subscribes.
    suspend fun postNoticeWhenSubscribed(caption: String) {
        // A timeout yields null and is ignored, so the notice is posted after ten seconds even
        // with no subscriber, and it is then dropped.
        withTimeoutOrNull(subscriberAttachTimeoutSeconds) {
            mutableEvents.subscriptionCount.first { it > 0 }
        }
        postNotice(caption)
    }

    // Non-blocking dismissal; dropped when nothing is subscribed.
    fun postDismissal() {
        mutableEvents.tryEmit(DetailsRequest.ShowSync)
    }
}
