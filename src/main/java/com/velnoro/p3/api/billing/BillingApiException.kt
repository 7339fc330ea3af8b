package com.velnoro.p3.api.billing

/** A request the billing server refused; [errorCode] is its code, such as already_subscribed. */
class BillingApiException(message: String?, private val errorCode: String? = null) : Exception(message) {
    fun errorCode(): String? = errorCode

    /** The refusal's code, as the supporter dialogs read it. */
    val statusCode: String? get() = errorCode
}
