/*
 * Hosts a multi-page supporter sign-up flow inside one full-width dialog, rendering the body for
 * the current SupporterDialogPage and building a footer with back, secondary and primary buttons
 * plus a step indicator. SupporterDialogViewModel owns the page and selection state. The optional
 * onboarding, auth and membership view models and the billing catalog feed their own state flows
 * into that page machine. A set of LaunchedEffect blocks watches those flows and calls advance,
 * showConfirmation, startCheckout or onPaymentResult, so pages move in response to outside events
 * as well as to button presses. Each optional view model that is null disables or hides the parts
 * that depend on it.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.tangle.platform.billing.BillingEventSource
import com.velnoro.app.ui.auth.AuthDialogMode
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogInsetOptions
import com.velnoro.p3.ui.designsystem.components.TangleDialogTitle
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.app.ui.shell.onboarding.OnboardingBulletAppearance
import com.velnoro.app.ui.shell.onboarding.OnboardingFooter
import com.velnoro.app.ui.shell.onboarding.OnboardingFooterButton
import com.velnoro.app.ui.shell.onboarding.OnboardingFooterUiModel
import com.velnoro.app.ui.shell.onboarding.OnboardingPageScaffold
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherStep
import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel

import com.velnoro.app.openUrlInBrowser

import kotlinx.coroutines.launch

/**
 * Supporter flow shell: swaps between code entry, plan choice, offer, account, confirmation, checkout, success.
 */
@Composable
fun BecomeSupporterDialog(
    viewModel: SupporterDialogViewModel,
    onboarding: OnboardingVoucherViewModel?,
    auth: AuthViewModel?,
    onClose: () -> Unit,
    onSuccess: () -> Unit,
    membership: MembershipViewModel? = null,
    billingEvents: BillingEventSource,
) {
    // The page, selected contribution, entry page, step list and voucherFlow flag all come from
    // this one state snapshot, and every branch below reads them.
    val state by viewModel.state.collectAsState()
    val billingCatalog by billingEvents.catalog.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed on billingEvents, so the catalog is refreshed once when the dialog enters composition
    // and again only if a different event source is passed in.
    LaunchedEffect(billingEvents) {
        billingEvents.refresh()
    }

    // Shared by every offer gate's retry action; force = true is passed so a retry asks for a new
    // catalog instead of relying on the normal refresh path.
    val retryBilling: () -> Unit = {
        scope.launch { billingEvents.refresh(force = true) }
    }

    // selectedPlan is null whenever the catalog yields no offer. That null disables the Plan and
    // Checkout primary buttons and makes the Checkout click do nothing.
    val plan = offerOf(billingCatalog)
    val selectedPlan = if (plan != null) resolveSelection(state.selectedContribution, plan) else null
    // With no membership view model the checkout status stays Idle, so the Checkout label falls to
    // "Continue to payment" and the button is disabled because membership is null.
    val checkoutStatus = membership?.state?.collectAsState()?.value ?: MembershipState.Idle
    // Both auth and membership are required for the non-voucher account path; without them the
    // Offer page gets no plan callback and the account prompt is never opened.
    val canAuth = membership != null && auth != null

    // Keyed only on checkoutStatus, so an Activated status that arrives while another page is
    // shown does not advance later when Checkout is reached.
    LaunchedEffect(checkoutStatus) {
        if (checkoutStatus == MembershipState.Activated && state.page == SupporterDialogPage.Checkout) {
            viewModel.advance()
        }
    }

    // Without an onboarding view model a local default entry state is remembered. Nothing writes
    // to it, so the Code page then keeps that default.
    val codeEntry by (onboarding?.membershipState?.collectAsState() ?: remember {
        mutableStateOf(SupporterCodeEntryState())
    })
    // Each voucher and account value gets a neutral default when its view model is absent:
    // Inactive step, no email, not busy, no auth state.
    val voucherStep = onboarding?.voucherStep?.collectAsState()?.value ?: OnboardingVoucherStep.Inactive
    val voucherEmail = onboarding?.voucherEmail?.collectAsState()?.value
    val voucherBusy = onboarding?.loading?.collectAsState()?.value ?: false
    val authState = auth?.state?.collectAsState()?.value
    val signedInEmail = membership?.emailAddress?.collectAsState()?.value

    // Opens the embedded auth prompt when the account step is reached outside the voucher flow.
    LaunchedEffect(state.page, state.voucherFlow) {
        // canAuth already requires auth to be non-null, so the safe calls here only cover the case
        // where isSignedIn() returns true. In that case the prompt is not reopened.
        if (state.page == SupporterDialogPage.Account && !state.voucherFlow && canAuth &&
            auth?.isSignedIn() != true
        ) {
            auth?.open(false)
        }
    }

    // Outside the voucher flow, auth reporting awaitingConfirmation while on Account moves the
    // dialog to the Confirmation page. The voucher flow reaches that page through the voucherStep
    // effect below.
    LaunchedEffect(authState?.awaitingConfirmation, state.page) {
        if (!state.voucherFlow && authState?.awaitingConfirmation == true &&
            state.page == SupporterDialogPage.Account
        ) {
            viewModel.showConfirmation()
        }
    }

    // Fires when a signed-in email appears while on Account or Confirmation. The state.signedIn
    // guard keeps an already signed-in state from starting checkout again each time the page key
    // changes.
    LaunchedEffect(signedInEmail, state.page) {
        val onAccountStep = state.page == SupporterDialogPage.Account ||
            state.page == SupporterDialogPage.Confirmation
        if (!state.voucherFlow && !state.signedIn && signedInEmail != null && onAccountStep) {
            viewModel.startCheckout(signedInEmail)
        }
    }

    // Maps each onboarding voucher step to a page transition. Register reports an unconfirmed
    // payment result, Confirmed reports a confirmed one, and Inactive does nothing.
    LaunchedEffect(voucherStep) {
        when (voucherStep) {
            OnboardingVoucherStep.Register -> viewModel.onPaymentResult(billingConfirmed = false)
            OnboardingVoucherStep.AwaitingConfirmation -> viewModel.showConfirmation()
            OnboardingVoucherStep.Confirmed -> viewModel.onPaymentResult(billingConfirmed = true)
            OnboardingVoucherStep.Inactive -> Unit
        }
    }

    val isCompact = ShellChromeLocals.current == ShellChrome.Compact
    val scrollState = rememberScrollState()

    // Every page shares one scroll state, so it is reset to the top on each page change; otherwise
    // a new page would open at the previous page's offset.
    LaunchedEffect(state.page) {
        scrollState.scrollTo(0)
    }

    // Dismissing on the Success page counts as completion and calls onSuccess instead of onClose.
    TangleDialog(
        header = TangleDialogTitle(text = "", showCloseButton = true),
        onDismissRequest = if (state.page == SupporterDialogPage.Success) onSuccess else onClose,
        modifier = Modifier.testTag("supporter-flow-dialog"),
        width = TangleDialogWidth.Full,
        bodyMode = TangleDialogBodyMode.Inset,
        insets = TangleDialogInsetOptions(
            contentPadding = PaddingValues(0.dp),
            contentOwnsScroll = true,
        ),
        maxHeight = Dp.Unspecified,
    ) {
        // The body lambda receives minHeight from the scaffold; the footer is built from the same
        // state on every recomposition.
        OnboardingPageScaffold(
            scrollState,
            footerColor = DesignColors.ContrastTheme.ContrastPrimary.tone1,
            footer = {
                val backButton = if (state.page == SupporterDialogPage.Success) {
                    // The Success page has no back button.
                    null
                } else {
                    // On the Offer page the back slot is labelled "Close" and shows no caret.
                    val backLabel = if (state.page == SupporterDialogPage.Offer) "Close" else "Back"
                    // On the page the flow was entered on, back closes the dialog instead of
                    // stepping back.
                    val onBack: () -> Unit = if (state.page == state.entryPage) {
                        onClose
                    } else {
                        {
                            // Side effects run before goBack so that leaving a page also undoes
                            // its pending work. Leaving Code resets onboarding with sign-out,
                            // leaving Account in the voucher flow submits the access code again,
                            // and leaving Checkout resets the membership state.
                            if (state.page == SupporterDialogPage.Code && onboarding != null) {
                                onboarding.reset(signOut = true)
                            }
                            if (state.voucherFlow && state.page == SupporterDialogPage.Account && onboarding != null) {
                                onboarding.submitAccessCode()
                            }
                            if (state.page == SupporterDialogPage.Checkout && membership != null) {
                                membership.reset()
                            }
                            viewModel.goBack()
                        }
                    }
                    OnboardingFooterButton(
                        backLabel,
                        onBack,
                        appearance = TangleButtonAppearance.Ghost,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = if (state.page == SupporterDialogPage.Offer) null else AppIcons.caretLeft,
                    )
                }
                val secondaryButton = if (state.page == SupporterDialogPage.Offer) {
                    // Only the Offer page has a secondary button, and it closes the dialog the
                    // same way as the back slot.
                    OnboardingFooterButton(
                        "Continue without supporting",
                        onClose,
                        appearance = TangleButtonAppearance.Tonal,
                        tone = TangleButtonTone.Neutral,
                    )
                } else {
                    null
                }
                val primaryButton = state.primaryLabel?.let { label ->
                    val primaryText = when (state.page) {
                        // This block only runs when state.primaryLabel is non-null; otherwise the
                        // footer has no primary button. Code, Account and Checkout replace the
                        // label with text that depends on voucher, auth mode or checkout status,
                        // and the other pages show the label as given.
                        SupporterDialogPage.Code -> "Continue"
                        SupporterDialogPage.Account -> if (state.voucherFlow && voucherEmail != null) {
                            "Retry redemption"
                        } else if (authState?.mode == AuthDialogMode.SIGN_IN) {
                            "Sign in"
                        } else {
                            "Create account"
                        }
                        SupporterDialogPage.Checkout -> when (checkoutStatus) {
                            is MembershipState.InBrowser -> "Reopen checkout"
                            is MembershipState.Failed -> "Try again"
                            else -> "Continue to payment"
                        }
                        else -> label
                    }
                    // Pages without their own case, Plan, Offer and Confirmation, use the primary
                    // button to call advance.
                    val onPrimary: () -> Unit = when (state.page) {
                        SupporterDialogPage.Code -> {
                            {
                                if (onboarding != null) {
                                    // The callback reads voucherStep.value when it runs, not the
                                    // voucherStep captured at composition, so it reports whether
                                    // the redemption actually reached Confirmed.
                                    onboarding.redeemAccessCode {
                                        viewModel.onPaymentResult(
                                            billingConfirmed = onboarding.voucherStep.value == OnboardingVoucherStep.Confirmed,
                                        )
                                    }
                                }
                            }
                        }
                        SupporterDialogPage.Account -> {
                            {
                                // In the voucher flow with a known voucher email, the button
                                // retries redemption by syncing the session instead of submitting
                                // the auth form.
                                if (state.voucherFlow && voucherEmail != null) {
                                    onboarding?.syncSession()
                                } else if (authState?.mode == AuthDialogMode.SIGN_IN) {
                                    auth?.submitLogin()
                                } else {
                                    auth?.submitRegistration()
                                }
                            }
                        }
                        SupporterDialogPage.Checkout -> {
                            {
                                // While checkout is open in the browser, the button passes
                                // openUrlInBrowser to membership.withResult instead of starting a
                                // new contribution.
                                if (checkoutStatus is MembershipState.InBrowser) {
                                    membership?.withResult(::openUrlInBrowser)
                                } else if (selectedPlan != null) {
                                    membership?.startContribution(selectedPlan)
                                }
                            }
                        }
                        SupporterDialogPage.Success -> onSuccess
                        else -> viewModel::advance
                    }
                    // Code needs onboarding plus either a prefilled code or a non-blank typed
                    // code, and no load in progress. Checkout is disabled while an in-browser
                    // checkout is confirming.
                    val enabled = when (state.page) {
                        SupporterDialogPage.Code -> onboarding != null &&
                            (onboarding.hasPrefilledCode || codeEntry.code.isNotBlank()) &&
                            !codeEntry.loading
                        SupporterDialogPage.Account -> auth != null && authState?.isLoading != true && !voucherBusy
                        SupporterDialogPage.Checkout -> membership != null && selectedPlan != null &&
                            !(checkoutStatus is MembershipState.InBrowser && checkoutStatus.confirming)
                        SupporterDialogPage.Plan -> selectedPlan != null
                        else -> true
                    }
                    // The voucher busy flag drives the spinner on both Code and Account, since
                    // either page can start voucher work. Checkout shows a spinner only while its
                    // status is Opening.
                    val loading = when (state.page) {
                        SupporterDialogPage.Code -> codeEntry.loading || voucherBusy
                        SupporterDialogPage.Account -> authState?.isLoading == true || voucherBusy
                        SupporterDialogPage.Checkout -> checkoutStatus == MembershipState.Opening
                        else -> false
                    }
                    // The in-browser checkout state uses the tonal appearance so "Reopen checkout"
                    // looks less prominent than the first "Continue to payment".
                    OnboardingFooterButton(
                        primaryText,
                        onPrimary,
                        enabled = enabled,
                        loading = loading,
                        appearance = if (state.page == SupporterDialogPage.Checkout && checkoutStatus is MembershipState.InBrowser) {
                            TangleButtonAppearance.Tonal
                        } else {
                            TangleButtonAppearance.Filled
                        },
                    )
                }
                val stepKeys = state.steps.map { it.name }
                val stepBullets = state.steps.mapIndexed { index, _ ->
                    if (index < state.steps.indexOf(state.page)) {
                        // Bullets are placed by comparing each index with the current page's
                        // position in steps. For steps [Plan, Account, Checkout] on Account, that
                        // gives Completed, Active, Inactive. If the page is not in steps, indexOf
                        // returns -1 and every bullet is Inactive.
                        OnboardingBulletAppearance.Completed
                    } else if (index == state.steps.indexOf(state.page)) {
                        OnboardingBulletAppearance.Active
                    } else {
                        OnboardingBulletAppearance.Inactive
                    }
                }
                OnboardingFooter(
                    OnboardingFooterUiModel(
                        backButton,
                        secondary = secondaryButton,
                        primary = primaryButton,
                        bulletAppearances = stepBullets,
                        bulletKeys = stepKeys,
                    ),
                )
            },
        ) { minHeight ->
            val dialogMaxWidth = when (state.page) {
                // This when has no else branch, so it names every page. Form-like pages are capped
                // at 480 dp, Checkout at 720 dp, Plan at 560 dp, and Offer and Success at 960 dp.
                SupporterDialogPage.Code,
                SupporterDialogPage.Account,
                SupporterDialogPage.Confirmation,
                -> 480.dp

                SupporterDialogPage.Checkout -> 720.dp
                SupporterDialogPage.Success -> 960.dp
                SupporterDialogPage.Plan -> 560.dp
                SupporterDialogPage.Offer -> 960.dp
            }
            val spacing = TangleDesignSystem.spacing
            // On compact chrome, Plan, Account and Confirmation get an extra space32 above the
            // usual lg top padding, and only Offer keeps the smaller lg bottom padding. On wider
            // chrome every page uses space40 at the top and bottom.
            val contentModifier = Modifier
                .widthIn(max = dialogMaxWidth)
                .fillMaxWidth()
                .padding(horizontal = if (isCompact) spacing.md else spacing.xl)
                .padding(
                    top = if (!isCompact) {
                        spacing.space40
                    } else if (state.page != SupporterDialogPage.Plan &&
                        state.page != SupporterDialogPage.Account &&
                        state.page != SupporterDialogPage.Confirmation
                    ) {
                        spacing.lg
                    } else {
                        spacing.lg + spacing.space32
                    },
                    bottom = if (!isCompact) {
                        spacing.space40
                    } else if (state.page == SupporterDialogPage.Offer) {
                        spacing.lg
                    } else {
                        spacing.space32
                    },
                )
            // minHeight from the scaffold keeps short pages filling the dialog, with content
            // pinned to the top centre.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight),
                contentAlignment = Alignment.TopCenter,
            ) {
                when (state.page) {
                    // Voucher loading is merged into the entry state so the field shows busy
                    // during redemption even when the entry state's own loading flag is false.
                    SupporterDialogPage.Code -> SupporterCodeEntryContent(
                        codeEntry.copy(loading = codeEntry.loading || voucherBusy),
                        { code -> onboarding?.updateAccessCode(code) },
                        contentModifier,
                    )

                    // The page renders nothing unless both auth and its state exist.
                    SupporterDialogPage.Account -> if (auth != null && authState != null) {
                        SupporterAccountContent(
                            authState.copy(isLoading = authState.isLoading || voucherBusy),
                            auth::updateEmail,
                            auth::updatePassword,
                            auth::updateConfirmPassword,
                            auth::startGoogleSignIn,
                            authState.isLoading,
                            contentModifier,
                            auth::setConfirmPasswordLeft,
                            if (authState.mode != AuthDialogMode.SIGN_IN) {
                                {
                                    // Exactly one of these two callbacks is non-null, chosen by
                                    // authState.mode. In the voucher flow the onboarding view
                                    // model is resumed or begun before auth is opened.
                                    if (state.voucherFlow && onboarding != null) {
                                        onboarding.resumeSignIn()
                                    }
                                    auth.open(false, isNewSignup = true)
                                }
                            } else {
                                null
                            },
                            if (authState.mode == AuthDialogMode.SIGN_IN) {
                                {
                                    if (state.voucherFlow) {
                                        onboarding?.beginSignIn()
                                    } else {
                                        auth.open(false)
                                    }
                                }
                            } else {
                                null
                            },
                            state.voucherFlow,
                        )
                    }

                    // Checkout renders only with a membership view model. The selection is
                    // resolved again against the loaded catalog, and if it no longer matches an
                    // option the page body stays empty.
                    SupporterDialogPage.Checkout -> if (membership != null) {
                        SupporterOfferGate(billingCatalog, retryBilling, contentModifier) { loaded ->
                            resolveSelection(state.selectedContribution, loaded)?.let { option ->
                                SupporterCheckoutContent(
                                    option,
                                    state.signedInEmail,
                                    checkoutStatus,
                                    {
                                        // Membership is reset before returning to plan editing so
                                        // a stale in-browser or failed status does not carry over
                                        // to the next checkout attempt.
                                        membership.reset()
                                        viewModel.showEditPlan()
                                    },
                                    ::openUrlInBrowser,
                                    contentModifier,
                                )
                            }
                        }
                    }

                    SupporterDialogPage.Success -> SupporterSuccessContent(contentModifier)

                    // Plan selection waits on the same offer gate as Checkout. The extra
                    // navigate-to-Plan callback is only passed when onboarding is present.
                    SupporterDialogPage.Plan -> SupporterOfferGate(billingCatalog, retryBilling, contentModifier) { loaded ->
                        SupporterPlanSelectionContent(
                            state.selectedContribution,
                            loaded,
                            viewModel::selectContribution,
                            contentModifier,
                            if (onboarding != null) {
                                { viewModel.navigateTo(SupporterDialogPage.Plan) }
                            } else {
                                null
                            },
                        )
                    }

                    // The plan callback is only offered when canAuth is true. The second callback
                    // calls navigateTo with no argument.
                    SupporterDialogPage.Offer -> BecomeSupporterContent(
                        if (canAuth) viewModel::showPlan else null,
                        { viewModel.navigateTo() },
                        billingCatalog,
                        retryBilling,
                        state.signedInEmail,
                        contentModifier,
                    )

                    // The displayed address falls back to the form email when no
                    // awaiting-confirmation email is set. The resent indicator is true only when
                    // the success message equals that exact literal.
                    SupporterDialogPage.Confirmation -> if (auth != null && authState != null) {
                        SupporterEmailConfirmationContent(
                            authState.awaitingConfirmationEmail ?: authState.email,
                            authState.isLoading,
                            authState.successMessage == "Confirmation email resent.",
                            authState.error,
                            auth::resendConfirmation,
                            contentModifier,
                            if (!authState.awaitingConfirmation) {
                                {
                                    // The sign-up retry callback is only offered once auth is no
                                    // longer awaiting confirmation. The last callback exists only
                                    // when there is a voucher email and an onboarding view model,
                                    // and it resets onboarding with sign-out.
                                    if (state.voucherFlow && onboarding != null) {
                                        onboarding.resumeSignIn()
                                    }
                                    auth.open(false, isNewSignup = true)
                                }
                            } else {
                                null
                            },
                            if (voucherEmail != null) onboarding?.let { voucher -> { voucher.reset(signOut = true) } } else null,
                        )
                    }
                }
            }
        }
    }
}
