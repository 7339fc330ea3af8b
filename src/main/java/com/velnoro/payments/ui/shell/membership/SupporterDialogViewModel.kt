/*
 * Drives the supporter dialog through a single state flow that the UI reads only through the
 * exposed StateFlow. Each call replaces or copies the state to move between pages. showDialog sets
 * the starting page, sign-in details and voucher flag, and reset restores defaults. A private
 * return page, kept outside the flow, records where the code page was opened from so goBack can
 * return there.
 */
package com.velnoro.payments.ui.shell.membership

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SupporterDialogViewModel {
    private val mutableState = MutableStateFlow(SupporterDialogState())
    val state: StateFlow<SupporterDialogState> = mutableState.asStateFlow()

    // Page to go back to when leaving the code page.
    private var returnPage = SupporterDialogPage.Offer

    internal fun showDialog(
        signedIn: Boolean,
        signedInEmail: String?,
        page: SupporterDialogPage = SupporterDialogPage.Offer,
    ) {
        // Clears any earlier return page so backing out of a Code start page lands on Offer.
        returnPage = SupporterDialogPage.Offer
        // Opening straight onto the code page marks the session as a voucher flow.
        val voucher = page == SupporterDialogPage.Code

        mutableState.value = SupporterDialogState(
            page = page,
            entryPage = page,
            contribution = SupporterContribution(),
            signedIn = signedIn,
            signedInEmail = signedInEmail,
            voucher = voucher,
            editingContribution = false,
        )
    }

    /**
     * Leaving voucher flow makes availablePages list Plan and Checkout instead of Code.
     */
    internal fun showPlan() {
        mutableState.update { state ->
            state.copy(page = SupporterDialogPage.Plan, voucher = false)
        }
    }

    /**
     * The argument is only the page to come back to; the dialog always moves to Code and becomes a
     * voucher flow.
     */
    internal fun navigateTo(page: SupporterDialogPage = SupporterDialogPage.Offer) {
        returnPage = page
        mutableState.update { state ->
            state.copy(page = SupporterDialogPage.Code, voucher = true)
        }
    }

    internal fun showConfirmation() {
        mutableState.update { state ->
            state.copy(page = SupporterDialogPage.Confirmation)
        }
    }

    internal fun showEditPlan() {
        mutableState.update { state ->
            state.copy(page = SupporterDialogPage.Plan, editingContribution = true)
        }
    }

    internal fun selectContribution(contribution: SupporterContribution) {
        mutableState.update { state ->
            state.copy(contribution = contribution)
        }
    }

    /**
     * An unconfirmed payment sends the user to Account rather than back to Checkout.
     */
    internal fun onPaymentResult(billingConfirmed: Boolean) {
        mutableState.update { state ->
            state.copy(
                page = if (billingConfirmed) {
                    SupporterDialogPage.Success
                } else {
                    SupporterDialogPage.Account
                },
            )
        }
    }

    internal fun startCheckout(email: String) {
        mutableState.update { state ->
            val authenticatedEmail = email.ifBlank { state.signedInEmail }
            state.copy(page = SupporterDialogPage.Checkout, signedIn = true, signedInEmail = authenticatedEmail)
        }
    }

    internal fun advance() {
        mutableState.update { state ->
            when (state.page) {
                // Editing or signed-in users skip Account, and editingContribution is cleared
                // either way. Example: signed out and not editing goes to Account.
                SupporterDialogPage.Plan -> state.copy(
                    page = if (state.editingContribution || state.signedIn) {
                        SupporterDialogPage.Checkout
                    } else {
                        SupporterDialogPage.Account
                    },
                    editingContribution = false,
                )
                SupporterDialogPage.Checkout -> state.copy(page = SupporterDialogPage.Success)
                // On these pages advance returns the same state, so nothing changes.
                SupporterDialogPage.Offer,
                SupporterDialogPage.Code,
                SupporterDialogPage.Account,
                SupporterDialogPage.Confirmation,
                SupporterDialogPage.Success,
                -> state
            }
        }
    }

    internal fun goBack() {
        mutableState.update { state ->
            val page = when (state.page) {
                // While editing, back goes to Checkout instead of Offer.
                SupporterDialogPage.Plan -> if (state.editingContribution) {
                    SupporterDialogPage.Checkout
                } else {
                    SupporterDialogPage.Offer
                }
                // Uses the page recorded by navigateTo, or Offer after showDialog or reset.
                SupporterDialogPage.Code -> returnPage
                SupporterDialogPage.Account -> if (state.voucher) {
                    SupporterDialogPage.Code
                } else {
                    SupporterDialogPage.Plan
                }
                SupporterDialogPage.Checkout -> SupporterDialogPage.Plan
                SupporterDialogPage.Confirmation -> SupporterDialogPage.Account
                SupporterDialogPage.Offer,
                SupporterDialogPage.Success,
                -> state.page
            }
            // Leaving Code ends the voucher flow, and every back step also clears
            // editingContribution.
            state.copy(
                page = page,
                voucher = if (state.page == SupporterDialogPage.Code) false else state.voucher,
                editingContribution = false,
            )
        }
    }

    /**
     * Both the flow and the return page must be reset, since the return page lives outside the
     * state.
     */
    internal fun reset() {
        mutableState.value = SupporterDialogState()
        returnPage = SupporterDialogPage.Offer
    }
}
