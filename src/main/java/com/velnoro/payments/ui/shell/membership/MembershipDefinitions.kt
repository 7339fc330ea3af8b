package com.velnoro.payments.ui.shell.membership

import com.velnoro.p3.domain.billing.BillingPolicy
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.tangle.platform.billing.BillingEvents
import com.velnoro.tangle.platform.billing.BillingGateway
import com.velnoro.tangle.platform.billing.BillingHolder
import com.velnoro.tangle.platform.billing.BillingService
import com.velnoro.tangle.platform.billing.BillingStandIn
import com.velnoro.tangle.platform.billing.CheckoutReturnPolicy
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The membership part's definitions, for the ui module to take in with
 * includes(membershipDefinitions): the billing server's client and the store's billing (the
 * stand-in, which answers unpaid; billing isn't rebuilt), the supporter offer the pages show, and
 * the checkout's return link.
 */
val membershipDefinitions: Module = module {
    single { BillingStandIn.instance } binds arrayOf(BillingGateway::class, BillingEvents::class)
    single<BillingService> { BillingHolder.current }
    single { BillingEventSource(get()) }
    single<BillingPolicy> { CheckoutReturnPolicy(get(), get(named("AppScope"))) }
}
