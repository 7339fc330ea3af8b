/*
 * Shows the closed-beta supporter dialogs and runs their requests against a BillingGateway.
 * ClosedBetaSubscribeFlow owns all form state (email, access code, errors, loading flags) and
 * passes it, with change and submit callbacks, into the stateless ClosedBetaSubscribeDialog. Each
 * submission runs in a coroutine tied to the composition and writes its result back into that
 * state. A BillingApiException from either request sets a message that makes the flow show
 * ClosedBetaAlreadySubscribedDialog in place of the form from then on. A valid code that comes
 * with a grant token goes to onStoreGrantToken, and a successful waitlist join dismisses the flow
 * and posts a success message.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.velnoro.p3.api.billing.BillingApiException
import com.velnoro.p3.api.billing.alreadySubscribedCopy
import com.velnoro.p3.api.billing.billingErrorMessage
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.tangle.platform.billing.BillingGateway
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleLeadingText
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TangleTextField
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.enterTransition
import com.velnoro.p3.ui.designsystem.tokens.exitTransition
import kotlinx.coroutines.launch

/**
 * The dialog's dismiss handler and its single Close button both call onClose, so the caller
 * decides what closing means.
 */
@Composable
fun ClosedBetaAlreadySubscribedDialog(
    message: String? = alreadySubscribedCopy(),
    onClose: () -> Unit,
) {
    TangleDialog(
        header = TangleDialogHeader(title = "You're already subscribed", showDismissControl = true),
        onDismiss = onClose,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Close",
            onPrimary = onClose,
        ),
    ) {
        // The flow passes a nullable message explicitly, which skips the default parameter, so an
        // explicit null still falls back to alreadySubscribedCopy() here.
        TangleText(
            text = message ?: alreadySubscribedCopy(),
            style = TangleDesignSystem.typography.uiMdRegular,
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("ui-shell:settings:subscription:already-subscribed"),
        )
    }
}

/**
 * Every field value, error and loading flag comes from the caller, and edits and submits go back
 * through callbacks. The only state kept here is which section is open.
 */
@Composable
@Suppress("LongParameterList")
fun ClosedBetaSubscribeDialog(
    email: String,
    onEmailChange: (String) -> Unit,
    isWaitlistLoading: Boolean,
    emailError: String?,
    onSubmitWaitlist: () -> Unit,
    accessCode: String,
    onAccessCodeChange: (String) -> Unit,
    isAccessCodeLoading: Boolean,
    accessCodeError: String?,
    onSubmitAccessCode: () -> Unit,
    onClose: () -> Unit,
    redeemOnly: Boolean = false,
) {
    // Redeem-only mode goes straight to the code entry dialog.
    if (redeemOnly) {
        // The arguments are passed by position, so their order must match
        // RedeemSupporterCodeDialog's parameter order.
        RedeemSupporterCodeDialog(
            accessCode,
            onAccessCodeChange,
            isAccessCodeLoading,
            accessCodeError,
            onSubmitAccessCode,
            onClose,
        )
        // Returning here means the expansion state and the full dialog below are not composed in
        // redeem-only mode.
        return
    }
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // Kept in remember, so the open section survives recomposition but resets when the dialog
    // leaves composition. Because it is a single enum value, opening one section closes the other.
    var expansion by remember {
        mutableStateOf(
            if (redeemOnly) {
                ClosedBetaSubscribeExpansion.AccessCode
            } else {
                ClosedBetaSubscribeExpansion.None
            },
        )
    }
    // While either request is in flight both submit buttons are disabled, so a waitlist join and a
    // code check can't overlap from this dialog.
    val anyLoading = isWaitlistLoading || isAccessCodeLoading
    val waitlistExpanded = expansion == ClosedBetaSubscribeExpansion.Waitlist
    val accessExpanded = expansion == ClosedBetaSubscribeExpansion.AccessCode

    // The footer follows the open section. With none open only Close is shown; otherwise the
    // primary action submits that section's input and Cancel closes the dialog.
    val footer: TangleDialogFooter = when (expansion) {
        ClosedBetaSubscribeExpansion.None ->
            TangleDialogFooter(
                primaryLabel = "Close",
                onPrimary = onClose,
            )
        ClosedBetaSubscribeExpansion.Waitlist ->
            TangleDialogFooter(
                primaryLabel = "please??",
                onPrimary = onSubmitWaitlist,
                primaryEnabled = email.isNotBlank() && !anyLoading,
                primaryLoading = isWaitlistLoading,
                dismissLabel = "Cancel",
                onDismiss = onClose,
            )
        // Enabled only for a non-blank code with no request in flight; the flow trims the code
        // before sending it.
        ClosedBetaSubscribeExpansion.AccessCode ->
            TangleDialogFooter(
                primaryLabel = "Continue",
                onPrimary = onSubmitAccessCode,
                primaryEnabled = accessCode.isNotBlank() && !anyLoading,
                primaryLoading = isAccessCodeLoading,
                dismissLabel = "Cancel",
                onDismiss = onClose,
            )
    }

    TangleDialog(
        header = TangleDialogHeader(
            title = if (redeemOnly) "Redeem a code" else "Become a supporter",
            showDismissControl = true,
        ),
        onDismiss = onClose,
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = footer,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space12),
        ) {
            TangleText(
                text = if (redeemOnly) {
                    "Enter your code to continue."
                } else {
                    "Supporter features are in closed beta at the moment, but you can use an activation code if you got one."
                },
                style = typography.uiMdRegular,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
            )
            if (!redeemOnly) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                    // Tapping toggles the section. From Waitlist it collapses to None; from None
                    // or AccessCode it opens Waitlist, so an open access-code section closes as
                    // this one opens.
                    TangleButton(
                        label = "Get me on the guest list",
                        onClick = {
                            expansion = if (waitlistExpanded) {
                                ClosedBetaSubscribeExpansion.None
                            } else {
                                ClosedBetaSubscribeExpansion.Waitlist
                            }
                        },
                        modifier = Modifier
                            .testTag("ui-shell:settings:subscription:waitlist")
                            .semantics {
                                // Tells accessibility services whether the section is open, using
                                // the same expansion value that drives the visibility below.
                                stateDescription = if (waitlistExpanded) "Expanded" else "Collapsed"
                            },
                        appearance = TangleButtonAppearance.Ghost,
                        leadingIcon = null,
                        trailingIcon = null,
                    )
                    // The email field is composed only while the waitlist section is open. Its
                    // value lives in the caller, so collapsing and reopening the section keeps
                    // what was typed.
                    AnimatedVisibility(
                        visible = waitlistExpanded,
                        enter = enterTransition(false),
                        exit = exitTransition(false),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = spacing.space12),
                            verticalArrangement = Arrangement.spacedBy(spacing.space8),
                        ) {
                            TangleTextField(
                                value = email,
                                onValueChange = onEmailChange,
                                onClear = { onEmailChange("") },
                                placeholder = "you@email.com",
                                leadingText = TangleLeadingText.DefaultMedium,
                                label = "Email",
                                keyboardOptions = TangleKeyboardOptions.instance.emailOptions,
                                contentType = ContentType.EmailAddress,
                            )
                            // The error line appears only when the caller supplies a non-null
                            // message.
                            emailError?.let { errorText ->
                                TangleText(
                                    text = errorText,
                                    style = typography.uiSmRegular,
                                    color = DesignColors.DarkTheme.DarkTertiary.instance.tone3,
                                )
                            }
                        }
                    }
                }
            }
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                if (!redeemOnly) {
                    // This mirrors the waitlist toggle: opening AccessCode closes Waitlist, and
                    // tapping again returns to None.
                    TangleButton(
                        label = "I have an access code",
                        onClick = {
                            expansion = if (accessExpanded) {
                                ClosedBetaSubscribeExpansion.None
                            } else {
                                ClosedBetaSubscribeExpansion.AccessCode
                            }
                        },
                        modifier = Modifier
                            .testTag("ui-shell:settings:subscription:access-code")
                            .semantics {
                                stateDescription = if (accessExpanded) "Expanded" else "Collapsed"
                            },
                        appearance = TangleButtonAppearance.Ghost,
                        leadingIcon = null,
                        trailingIcon = null,
                    )
                }
                AnimatedVisibility(
                    visible = accessExpanded,
                    enter = enterTransition(false),
                    exit = exitTransition(false),
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = spacing.space12),
                        verticalArrangement = Arrangement.spacedBy(spacing.space8),
                    ) {
                        // The code uses password keyboard options. isError and supportingText both
                        // come from accessCodeError, so the field is marked as an error exactly
                        // when there is a message to show.
                        TangleTextField(
                            value = accessCode,
                            onValueChange = onAccessCodeChange,
                            onClear = { onAccessCodeChange("") },
                            placeholder = "Enter your code",
                            leadingText = TangleLeadingText.DefaultMedium,
                            label = "Supporter code",
                            keyboardOptions = TangleKeyboardOptions.instance.passwordOptions,
                            isError = accessCodeError != null,
                            supportingText = accessCodeError,
                            transform = { it.trim() },
                        )
                    }
                }
            }
        }
    }
}

/** Orchestrates waitlist and access-code affordances around [ClosedBetaSubscribeDialog]. */
@Composable
fun ClosedBetaSubscribeFlow(
    billingGateway: BillingGateway,
    feedbackSink: FeedbackSink,
    onStoreGrantToken: (String) -> Unit,
    onDismiss: () -> Unit,
    redeemedMessage: String? = null,
    showExpansionActions: Boolean = false,
) {
    // Coroutines launched from this scope are cancelled when the flow leaves composition.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var emailError by remember { mutableStateOf<String?>(null) }
    var isWaitlistLoading by remember { mutableStateOf(false) }
    // Seeded from redeemedMessage only on first composition, so later changes to that argument
    // don't reset the field. For example, redeemedMessage "ABC" pre-fills the code field with
    // "ABC".
    var accessCode by remember { mutableStateOf(redeemedMessage ?: "") }
    var accessCodeError by remember { mutableStateOf<String?>(null) }
    var isAccessCodeLoading by remember { mutableStateOf(false) }
    // Becomes non-null once a request fails with BillingApiException. Nothing in the flow resets
    // it, so the already-subscribed dialog stays up until the user dismisses it.
    var alreadySubscribedMessage by remember { mutableStateOf<String?>(null) }

    // Checked before the form is built, so this dialog replaces the form entirely.
    if (alreadySubscribedMessage != null) {
        ClosedBetaAlreadySubscribedDialog(
            message = alreadySubscribedMessage,
            onClose = onDismiss,
        )
        return
    }

    // The loading flag and the cleared error are set before the coroutine starts, so the button
    // shows loading in the next frame.
    fun submitWaitlist() {
        isWaitlistLoading = true
        emailError = null
        scope.launch {
            runCatching { billingGateway.joinWaitlist(email) }
                .onSuccess {
                    isWaitlistLoading = false
                    // Success is reported through feedbackSink, not through dialog state, because
                    // onDismiss has already been asked to close the flow.
                    onDismiss()
                    feedbackSink.send(
                        FeedbackMessage(
                            dedupeKey = "subscription-waitlist",
                            text = "We'll let you know.",
                            autoDismiss = true,
                            intent = FeedbackIntent.Success,
                        ),
                    )
                }
                .onFailure {
                    isWaitlistLoading = false
                    // A BillingApiException switches the whole flow to the already-subscribed
                    // dialog. It uses the exception's message, or billingErrorMessage for its
                    // status code when the message is null. Any other failure stays inline as an
                    // email error.
                    if (it is BillingApiException) {
                        alreadySubscribedMessage = it.message ?: billingErrorMessage(it.statusCode)
                    } else {
                        emailError = "Could not save that email."
                    }
                }
        }
    }

    // Follows the same pattern as submitWaitlist. The code is trimmed before it is sent, so "  ABC
    // " is checked as "ABC".
    fun submitAccessCode() {
        isAccessCodeLoading = true
        accessCodeError = null
        scope.launch {
            runCatching { billingGateway.checkAccessCode(accessCode.trim()) }
                .onSuccess { response ->
                    isAccessCodeLoading = false
                    val grantToken = response.grantToken
                    // A grant token is required as well as valid. A response with valid = true but
                    // a null or blank token counts as a rejected code and shows response.copy or
                    // the default text.
                    if (response.valid && !grantToken.isNullOrBlank()) {
                        // The flow does not dismiss itself here; what happens after a successful
                        // redeem is left to onStoreGrantToken.
                        onStoreGrantToken(grantToken)
                    } else {
                        accessCodeError = response.copy ?: "That code isn’t valid. Check it and try again."
                    }
                }
                .onFailure {
                    isAccessCodeLoading = false
                    // Failures are handled as on the waitlist path: billing errors take over the
                    // flow, and anything else becomes a connection message in the code field's
                    // supporting text.
                    if (it is BillingApiException) {
                        alreadySubscribedMessage = it.message ?: billingErrorMessage(it.statusCode)
                    } else {
                        accessCodeError = "Couldn’t check the code. Check your connection and try again."
                    }
                }
        }
    }

    // Each edit clears the matching error, so a stale message disappears as soon as the user
    // types. redeemOnly is true when showExpansionActions is set or redeemedMessage is non-blank.
    // For example, redeemedMessage "ABC" gives the code-only dialog, while null or "  " gives the
    // full dialog.
    ClosedBetaSubscribeDialog(
        email = email,
        onEmailChange = {
            email = it
            emailError = null
        },
        isWaitlistLoading = isWaitlistLoading,
        emailError = emailError,
        onSubmitWaitlist = ::submitWaitlist,
        accessCode = accessCode,
        onAccessCodeChange = {
            accessCode = it
            accessCodeError = null
        },
        isAccessCodeLoading = isAccessCodeLoading,
        accessCodeError = accessCodeError,
        onSubmitAccessCode = ::submitAccessCode,
        onClose = onDismiss,
        redeemOnly = showExpansionActions || redeemedMessage.isNullOrBlank().not(),
    )
}

/** Which of the subscribe dialog's sections is open: none, the waiting list or the access code. */
private enum class ClosedBetaSubscribeExpansion { None, Waitlist, AccessCode }
