package com.velnoro.p3.api.billing

/** The supporter offer as the billing server sends it: its price line and its sections of perks. */
data class BillingOfferResponse(
    val price: Price? = null,
    val sections: List<Section>? = null,
) {
    data class Price(val display: String?)

    /** A section of the offer; [type] says which (available_now, coming_more, ...). */
    data class Section(
        val type: String,
        val title: String? = null,
        val body: String? = null,
        val items: List<Item>? = null,
    )

    data class Item(val id: String, val title: String, val body: String? = null)
}

object BillingOfferMapper {
    /** The offer's sections, in the server's order. */
    fun map(offer: BillingOfferResponse): List<BillingOfferResponse.Section> = offer.sections.orEmpty()
}
