package com.velnoro.p3.domain.guest

import com.velnoro.p3.api.guest.GuestCollectionApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * A host's collection as the program's server gives it to a guest: who shares it, its tracks, and
 * the sources it plays from ([sourcePrompt]: their keys, offered to the guest to connect).
 */
@Serializable
data class GuestCollection(val hostName: String, val trackCount: Int = 0, val sourcePrompt: List<String>? = null)

/**
 * The guest collection welcome: each host link [hosts] reports is looked up at the server, and the
 * collection shows ([state]) until it is dismissed, which takes the link away.
 */
class SearchDialogController(private val hosts: HostRepository, private val api: GuestCollectionApi, scope: CoroutineScope) {
    private val current = MutableStateFlow<GuestCollection?>(null)
    val state: StateFlow<GuestCollection?> = current.asStateFlow()
    private var link: String? = null

    init {
        scope.launch {
            hosts.hostUrl.filterNotNull().collect { url ->
                link = url
                // A code the server doesn't know shows nothing, and the link is dropped.
                current.value = runCatching { api.collection(HostRepository.codeOf(url)!!) }.getOrNull() ?: return@collect dismiss()
            }
        }
    }

    fun dismiss() {
        current.value = null
        link?.let(hosts::consume)
    }
}
