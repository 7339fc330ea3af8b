package com.velnoro.tangle.platform.billing

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object PriceFormatter {
    /** [priceCents] in [currencyCode] as the user's locale writes money; whole amounts without cents. */
    fun format(priceCents: Long, currencyCode: String): String {
        val currency = runCatching { Currency.getInstance(currencyCode) }.getOrNull()
            ?: return "%.2f %s".format(priceCents / 100.0, currencyCode)
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault()).apply { this.currency = currency }
        if (priceCents % 100 == 0L) format.maximumFractionDigits = 0
        return format.format(priceCents / 100.0)
    }
}

fun formatPrice(amountCents: Long, currencyCode: String): String = PriceFormatter.format(amountCents, currencyCode)
