package com.velnoro.p3.api.billing

/** What the supporter dialogs say when the account already has a subscription. */
fun alreadySubscribedCopy(): String = "Your account already has an active subscription, so there is nothing to redeem."

/** What a billing refusal without a message of its own says, by its [code]. */
fun billingErrorMessage(code: String?): String = when (code) {
    "already_subscribed" -> alreadySubscribedCopy()
    else -> "The billing server refused the request" + (code?.let { " ($it)" } ?: "") + ". Try again later."
}
