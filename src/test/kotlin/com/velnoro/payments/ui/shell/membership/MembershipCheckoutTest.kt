package com.velnoro.payments.ui.shell.membership

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.p3.domain.links.PendingLinkRepository
import com.velnoro.p3.platform.auth.SignInStandIn
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.tangle.platform.billing.BillingPrice
import com.velnoro.tangle.platform.billing.BillingStandIn
import com.velnoro.tangle.platform.billing.CheckoutReturnPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class MembershipCheckoutTest {
    private val monthly = BillingPrice(
        ContributionInterval.MONTH, "EUR", minimumAmountCents = 300, maximumAmountCents = 2000,
        presetAmountsCents = listOf(500, 1000), defaultAmountCents = 500, tierAmountCents = listOf(300, 500, 1000, 2000),
    )

    /** Built as the sidebar builds it; the billing stand-in answers unpaid, the session is the sign-in stand-in's. */
    @Test
    fun aCheckoutActivatesOnlyForAPaidSession() = runBlocking<Unit> {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val billing = BillingStandIn()
        val links = PendingLinkRepository()
        val session = SignInStandIn()
        val membership = MembershipViewModel(
            billing, billing, session, session, { session.hasSupporterAccess(true) },
            CheckoutReturnPolicy(links, scope), scope, session, { false }, BillingEventSource(billing),
        )
        try {
            // Unpaid, with no checkout to open: the contribution fails.
            membership.startContribution(SupporterChoice(monthly, level = 1f))
            assertEquals(
                MembershipState.Failed("Billing isn't available in this build."),
                withTimeout(5_000) { membership.state.first { it is MembershipState.Failed } },
            )

            // A checkout the test opens, whose return link says it succeeded, stays unconfirmed
            // while the billing server reports no subscription and the session isn't paid.
            membership.reset()
            billing.checkoutUrl = "https://checkout.invalid/1"
            session.saveSession("u1", "user@example.invalid", "access", "refresh", UserTier.FREE)
            membership.startContribution(SupporterChoice(monthly, level = 1f))
            withTimeout(5_000) { membership.state.first { it is MembershipState.InBrowser } }
            links.offer("tangle://supporter?status=success")
            withTimeout(5_000) { membership.state.first { it == MembershipState.InBrowser("https://checkout.invalid/1", confirming = true) } }
            delay(300)
            assertEquals(MembershipState.InBrowser("https://checkout.invalid/1", confirming = true), membership.state.value)

            // The session saved as paid activates it.
            session.saveSession("u1", "user@example.invalid", "access", "refresh", UserTier.PAID)
            withTimeout(5_000) { membership.state.first { it == MembershipState.Activated } }
        } finally {
            scope.cancel()
        }
    }
}
