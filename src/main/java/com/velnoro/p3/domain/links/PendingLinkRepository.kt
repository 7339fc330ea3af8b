package com.velnoro.p3.domain.links

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The link the program was opened with, until a screen takes it. */
class PendingLinkRepository {
    private val link = MutableStateFlow<String?>(null)
    val pendingLink: StateFlow<String?> = link.asStateFlow()

    fun offer(uri: String) {
        link.value = uri
    }

    /** Takes [uri] away, unless a newer link replaced it. */
    fun consume(uri: String) {
        link.compareAndSet(uri, null)
    }
}
