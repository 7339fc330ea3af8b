package com.velnoro.payments.ui.shell.membership

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The demo account that a billing-gated device signs in to (see BillingGate): shown as signed in,
 * with no server, payment or perks behind it.
 */
object DemoMembership {
    fun enable() {
        DemoExtrasState.active.value = true
    }
}

/** What the account footer shows for the demo account: whether it is on, and whether the contribution sheet is busy. */
object DemoExtrasState {
    internal val active = MutableStateFlow(false)
    val demoActive: StateFlow<Boolean> = active.asStateFlow()
    val membershipBusy: StateFlow<Boolean> = ContributionSheetState.busyFlow
}
