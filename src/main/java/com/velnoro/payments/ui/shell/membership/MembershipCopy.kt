package com.velnoro.payments.ui.shell.membership

object MembershipCopy {
    fun intervalLabel(yearly: Boolean): String = if (yearly) "Yearly" else "Monthly"
    fun recurrenceSummary(yearly: Boolean, amount: String): String =
        "Every ${if (yearly) "year" else "month"} at $amount until you cancel"

    /**
     * Seller-of-record notice; when [sellerName] is given, the receipts are said to be sent to it.
     */
    fun buildSellerNote(sellerName: String?): String {
        // Null gives an empty suffix, so the sentence ends at "receipts".
        val sellerSuffix = sellerName?.let { " to $it" }.orEmpty()
        // The refund wording is fixed text and does not vary by plan or interval.
        return "Vatly is the seller of record. It takes the payment, handles VAT, and sends your receipts$sellerSuffix. " +
            "Prices include VAT. Changed your mind? You get a full refund within 14 days of your first payment."
    }
}
