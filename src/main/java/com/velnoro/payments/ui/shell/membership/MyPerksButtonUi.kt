package com.velnoro.payments.ui.shell.membership

/** What a button on the membership summary does. */
enum class MyPerksAction { OpenBillingPortal, ConfirmCancel, ManageSubscription, RestorePurchases }

/** A button on the membership summary: its [label], [action], look and test [tag]. */
data class MyPerksButtonUi(val label: String, val action: MyPerksAction, val kind: Kind, val tag: String) {
    enum class Kind { Secondary, Destructive, Quiet }
}
