/*
 * Records which dialog page is shown, the page it opened on, the chosen contribution and sign-in
 * details, and derives from these flags both the page sequence and the primary button label.
 * Several getters only alias other members, so either name reads the same value.
 */
package com.velnoro.payments.ui.shell.membership

data class SupporterDialogState(
    val page: SupporterDialogPage = SupporterDialogPage.Offer,
    val entryPage: SupporterDialogPage = SupporterDialogPage.Offer,
    val contribution: SupporterContribution = SupporterContribution(),
    val signedIn: Boolean = false,
    val signedInEmail: String? = null,
    val voucher: Boolean = false,
    val editingContribution: Boolean = false,
) {
    val selectedContribution: SupporterContribution get() = contribution
    val voucherFlow: Boolean get() = voucher
    val steps: List<SupporterDialogPage> get() = availablePages
    val primaryLabel: String? get() = actionLabel

    /**
     * Order is fixed: Offer, then Code in a voucher flow or Plan otherwise, Account and
     * Confirmation only when signed out, Checkout only outside a voucher flow, and Success last.
     * Example: voucher and signed in gives Offer, Code, Success.
     */
    val availablePages: List<SupporterDialogPage>
        get() = buildList {
            add(SupporterDialogPage.Offer)
            if (voucher) add(SupporterDialogPage.Code) else add(SupporterDialogPage.Plan)
            if (!signedIn) {
                add(SupporterDialogPage.Account)
                add(SupporterDialogPage.Confirmation)
            }
            if (!voucher) add(SupporterDialogPage.Checkout)
            add(SupporterDialogPage.Success)
        }

    /**
     * Returns null for Offer and Confirmation. On Plan, editing takes priority over sign-in, so a
     * signed-out user who is editing still gets the review label.
     */
    val actionLabel: String?
        get() = when (page) {
            SupporterDialogPage.Offer,
            SupporterDialogPage.Confirmation,
            -> null
            SupporterDialogPage.Plan -> when {
                editingContribution -> "Review your support"
                signedIn -> "Continue"
                else -> "Create account"
            }
            SupporterDialogPage.Code -> "Continue"
            SupporterDialogPage.Account -> "Create account"
            SupporterDialogPage.Checkout -> "Continue to payment"
            SupporterDialogPage.Success -> "Close"
        }
}
