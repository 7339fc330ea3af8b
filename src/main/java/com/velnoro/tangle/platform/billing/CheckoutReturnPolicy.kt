package com.velnoro.tangle.platform.billing

import com.velnoro.p3.domain.billing.BillingPolicy
import com.velnoro.p3.domain.billing.SupporterReturnStatus
import com.velnoro.p3.domain.links.PendingLinkRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.net.URI

/**
 * How a checkout in the browser came back: its return link, such as
 * tangle://supporter?status=success (or pending, canceled, failed), which the program is opened
 * with and hands on as its pending link.
 */
class CheckoutReturnPolicy(
    private val pendingLinks: PendingLinkRepository,
    scope: CoroutineScope,
) : BillingPolicy {
    override val returnStatus: StateFlow<SupporterReturnStatus?> =
        pendingLinks.pendingLink.map { it?.let(::statusOf) }.stateIn(scope, SharingStarted.Eagerly, null)

    override fun consume(status: SupporterReturnStatus) {
        val link = pendingLinks.pendingLink.value ?: return
        if (statusOf(link) == status) pendingLinks.consume(link)
    }

    private fun statusOf(link: String): SupporterReturnStatus? {
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
        if (uri.host != "supporter") return null
        val status = uri.query?.split('&')?.firstOrNull { it.startsWith("status=") }?.substringAfter('=') ?: return null
        return SupporterReturnStatus.entries.firstOrNull { it.name.equals(status, ignoreCase = true) }
    }
}
