package com.velnoro.payments.ui.shell.membership

import com.velnoro.p3.api.billing.BillingProviderId
import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.BillingSubscriptionResponse.Manage
import com.velnoro.p3.api.billing.ManageKind
import com.velnoro.p3.api.billing.SubscriptionStatus
import kotlin.test.Test
import kotlin.test.assertEquals

class MyPerksStateTest {
    private fun actions(state: MyPerksMembershipUi) = state.buttons.map { it.action }

    @Test
    fun theMembershipSummaryOffersWhatTheProviderManages() {
        val card = buildPerkState(BillingSubscriptionResponse(SubscriptionStatus.ACTIVE, BillingProviderId.CODE, "2027-03-01T00:00:00Z"))
        assertEquals(listOf("Joined with", "Access until"), card.rows.map { it.first })
        assertEquals(emptyList(), card.buttons)

        val vatly = BillingSubscriptionResponse(
            SubscriptionStatus.ACTIVE, BillingProviderId.VATLY, priceDisplay = "€5/month", manage = Manage(ManageKind.BACKEND_CANCEL),
        )
        assertEquals(listOf(MyPerksAction.OpenBillingPortal, MyPerksAction.OpenBillingPortal), actions(buildPerkState(vatly, sellsContributions = true)))
        // Without contributions for sale, only the in-app cancel; none once the membership is ending.
        assertEquals(listOf(MyPerksAction.ConfirmCancel), actions(buildPerkState(vatly, sellsContributions = false)))
        val ending = buildPerkState(vatly.copy(status = SubscriptionStatus.CANCEL_AT_PERIOD_END), sellsContributions = false)
        assertEquals(emptyList(), ending.buttons)

        val store = BillingSubscriptionResponse(SubscriptionStatus.PAST_DUE, BillingProviderId.APPLE, manage = Manage(ManageKind.NATIVE_MANAGE))
        assertEquals(listOf(MyPerksAction.ManageSubscription, MyPerksAction.RestorePurchases), actions(buildPerkState(store)))
        assertEquals("Payment is past due. You still have access while this is resolved.", buildPerkState(store).note)
    }
}
