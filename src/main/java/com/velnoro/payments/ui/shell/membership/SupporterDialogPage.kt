package com.velnoro.payments.ui.shell.membership

/** The pages of the supporter dialog, in the order a flow can take them. */
enum class SupporterDialogPage { Offer, Code, Plan, Account, Confirmation, Checkout, Success }
