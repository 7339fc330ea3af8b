/*
 * Builds the settings subscription page. toPageState turns a BillingState, plus an optional
 * pending email confirmation, into a flat SubscriptionPageUi that holds the copy, the optional
 * buttons and the test tags that later decide what each button does. SettingsSubscriptionPage
 * gates on loading, calls toPageState on every recomposition and fades between a spinner and the
 * loaded layout, choosing the compact or wide layout from the shell chrome. In the wide layout,
 * SubscriptionLoadedContent places the card, the copy, the action row and the cancel confirmation.
 * Clicks are routed by matching tag strings, so the tags set in toPageState must match the
 * dispatch branches.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics

import com.velnoro.p3.api.billing.BillingDates
import com.velnoro.p3.api.billing.BillingOfferMapper
import com.velnoro.p3.api.billing.BillingOfferResponse
import com.velnoro.p3.api.billing.BillingProviderId
import com.velnoro.p3.api.billing.ManageKind
import com.velnoro.p3.api.billing.SubscriptionStatus
import com.velnoro.p3.platform.auth.AuthEvent
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.tangle.platform.billing.BillingConfigProvider
import com.velnoro.tangle.platform.billing.BillingState
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.shell.branding.sauceboss.SauceBossCard
import com.velnoro.p3.ui.shell.branding.sauceboss.orDefaultName
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

import kotlinx.coroutines.flow.Flow

/**
 * Whitelist for offer sections: offerState drops any mapped section whose type is not in this set,
 * so a new section type from the backend stays hidden until it is added here.
 */
private val sectionTypes = setOf("available_now", "coming_more")

/**
 * Runs block once for each emitted event and ignores the event's value. It suspends the caller
 * until the flow completes or the calling coroutine is cancelled.
 */
suspend fun Flow<AuthEvent>.collectEach(block: suspend () -> Unit) {
    collect { block() }
}

/**
 * Pure mapping with no Compose state, so it is called again on every recomposition of the page.
 * sellsContributions defaults to the current billing config and can be passed in directly. The
 * auth overlay is applied after the billing mapping and replaces only some fields; sections, card,
 * price and confirm fields come from the billing branch.
 */
internal fun toPageState(
    state: BillingState,
    authState: AuthState.Confirmed? = null,
    accessCode: String? = null,
    showRetry: Boolean = false,
    sellsContributions: Boolean = BillingConfigProvider.current.sellsContributions,
): SubscriptionPageUi {
    // Idle, connection error, unavailable and membership states all share the offer layout; only a
    // membership state carries an offer, so the other three show the bare "Get Tangle perks"
    // headline with Log in and Become a supporter.
    val mappedState = when (state) {
        BillingState.Idle -> offerState(offer = null)
        // Loading produces only the loading flag, with blank copy and no buttons; the page shows a
        // spinner or skeleton instead of reading these fields.
        BillingState.Loading -> SubscriptionPageUi(headline = "", body = "", isLoading = true)
        is BillingState.ConnectionErrorStatus -> offerState(offer = null)
        is BillingState.Unavailable -> offerState(offer = null)
        is BillingState.MembershipState -> offerState(offer = state.offer)
        is BillingState.SubscriptionState -> {
            // Provider decides which buttons survive. An access-code subscription has no primary
            // or secondary action. A VATLY subscription while contributions are not sold keeps
            // only a backend-cancel primary action.
            val provider = state.subscription.provider
            val isAccessCode = provider == BillingProviderId.CODE
            val isSellsVatlyDisabled = provider == BillingProviderId.VATLY && !sellsContributions
            // A null or blank subscriber name falls back to the fixed "Account" headline.
            val accountLabel = state.subscription.subscriberName?.takeIf { it.isNotBlank() } ?: "Account"
            // A pending cancellation uses the cancellation wording. Past due prefers the formatted
            // period end and shows the past-due sentence only when formatting yields null. Every
            // other status falls back to "Active".
            val statusLine = when (state.subscription.status) {
                SubscriptionStatus.CANCEL_AT_PERIOD_END -> BillingDates.describeCancellation(state.subscription.periodEnd)
                SubscriptionStatus.PAST_DUE -> formatPeriodEnd(state.subscription.periodEnd)
                    ?: "Payment is past due. You still have access while this is resolved."
                else -> formatPeriodEnd(state.subscription.periodEnd) ?: "Active"
            }
            // The label and tag are chosen by parallel when blocks whose first three null cases
            // must stay identical; otherwise a label could appear with no tag, which the action
            // row would tag as the generic cta and dispatch to onOpenOffer.
            SubscriptionPageUi(
                headline = accountLabel,
                body = statusLine,
                price = state.subscription.priceDisplay?.takeIf { it.isNotBlank() },
                primaryLabel = when {
                    // Example: provider CODE gives no primary button regardless of status or
                    // manage kind.
                    isAccessCode -> null
                    state.subscription.status == SubscriptionStatus.CANCEL_AT_PERIOD_END -> null
                    // Example: provider VATLY with sellsContributions false and kind NATIVE_MANAGE
                    // gives a null label. The same case with BACKEND_CANCEL falls through to
                    // "Cancel subscription" and the cancel tag.
                    isSellsVatlyDisabled && state.subscription.manage.kind != ManageKind.BACKEND_CANCEL -> null
                    // NATIVE_MANAGE and OPEN_URL share the label, and both get the manage tag
                    // through the tag block's else, so they dispatch to onManageSubscription
                    // exactly as the cancel tag does.
                    state.subscription.manage.kind == ManageKind.NATIVE_MANAGE -> "Manage subscription"
                    state.subscription.manage.kind == ManageKind.OPEN_URL -> "Manage subscription"
                    else -> "Cancel subscription"
                },
                primaryTag = when {
                    isAccessCode -> null
                    state.subscription.status == SubscriptionStatus.CANCEL_AT_PERIOD_END -> null
                    isSellsVatlyDisabled && state.subscription.manage.kind != ManageKind.BACKEND_CANCEL -> null
                    state.subscription.manage.kind == ManageKind.BACKEND_CANCEL -> "ui-shell:settings:subscription:cancel"
                    else -> "ui-shell:settings:subscription:manage"
                },
                secondaryLabel = when {
                    // For VATLY the secondary button reads "Manage billing" but still carries the
                    // restore tag, so dispatchRestoreAction sends it to onRestore.
                    isAccessCode || isSellsVatlyDisabled -> null
                    provider == BillingProviderId.VATLY -> "Manage billing"
                    else -> "Restore purchases"
                },
                secondaryTag = if (isAccessCode || isSellsVatlyDisabled) null else "ui-shell:settings:subscription:restore",
                confirmVisible = state.canConfirm,
                confirmBlurb = state.subscription.copy.sorryToSeeYouGo,
                confirmLabel = "Confirm cancel",
                confirmCancel = true,
                signOutLabel = "Log out",
                signOutTag = "ui-shell:settings:subscription:sign-out",
                showCard = true,
                cardCode = (state.subscription.accessCodeDisplay ?: accessCode).orDefaultName(),
            )
        }
    }
    // With no pending email confirmation, the billing mapping is returned unchanged.
    authState ?: return mappedState
    // An active subscription wins over the confirmation overlay, so a subscribed user never sees
    // the check-your-email copy.
    if (state is BillingState.SubscriptionState) return mappedState
    // Both overlay branches force isLoading to false, so a pending confirmation hides the spinner
    // even while billing is still in Loading.
    return if (authState.confirmed) {
        // A confirmed email keeps a single Sign in action. The secondary button is cleared, and
        // any tertiary label stays at whatever the billing branch set.
        mappedState.copy(
            headline = "Email confirmed",
            body = "${authState.email} is ready. Sign in to start using your account.",
            primaryLabel = "Sign in",
            primaryTag = "ui-shell:settings:subscription:sign-in",
            secondaryLabel = null,
            secondaryTag = null,
            isLoading = false,
        )
    } else {
        // Unconfirmed email: the secondary button shows a loading state while showRetry is true,
        // which the page feeds from effects.checking; the tertiary link lets the user start over
        // with another address.
        mappedState.copy(
            headline = "Check your email",
            body = "We sent a confirmation email to ${authState.email}. Click the link to confirm your account.",
            primaryLabel = "Resend email",
            primaryTag = "ui-shell:settings:subscription:resend",
            secondaryLabel = "I've confirmed — log in",
            secondaryTag = "ui-shell:settings:subscription:confirmed-log-in",
            secondaryLoading = showRetry,
            tertiaryLabel = "Use a different email",
            tertiaryTag = "ui-shell:settings:subscription:use-different-email",
            isLoading = false,
        )
    }
}

/**
 * A null offer yields an empty section list and no price, which selects the fallback headline.
 * Sections keep the mapper's order after filtering.
 */
private fun offerState(offer: BillingOfferResponse?): SubscriptionPageUi {
    // Both the mapper's result and the section types are filtered here, so a section can disappear
    // even when the backend sends it.
    val sections = offer?.let(BillingOfferMapper::map)
        .orEmpty()
        .filter { it.type in sectionTypes }
    // The headline shows only when no section survived filtering; with sections, the section
    // titles act as the headings.
    return SubscriptionPageUi(
        headline = if (sections.isEmpty()) "Get Tangle perks" else "",
        body = "",
        price = offer?.price?.display?.takeIf { it.isNotBlank() },
        primaryLabel = "Log in",
        primaryTag = "ui-shell:settings:subscription:sign-in",
        secondaryLabel = "Become a supporter",
        secondaryTag = "ui-shell:settings:subscription:subscribe",
        sections = sections.map { section ->
            SubscriptionOfferSectionUi(
                title = section.title ?: section.type,
                items = section.items.orEmpty().map { item ->
                    SubscriptionOfferItemUi(
                        title = if (item.id == "backup_and_restore") {
                            "Cloud library"
                        } else {
                            // Items with the backup_and_restore id get fixed in-app title and body
                            // text; every other item uses the backend text, with a null body shown
                            // as blank.
                            item.title
                        },
                        body = if (item.id == "backup_and_restore") {
                            "Keep your Tangle library in the cloud and up to date across your devices."
                        } else {
                            item.body.orEmpty()
                        },
                    )
                }.ifEmpty {
                    // A section with no items becomes one untitled item built from the section
                    // body. If that body is null or blank the section renders only its title.
                    listOfNotNull(section.body?.takeIf(String::isNotBlank)?.let { body ->
                        SubscriptionOfferItemUi(title = "", body = body)
                    })
                },
            )
        },
        showCard = true,
        cardCode = null,
    )
}

/**
 * Thin wrapper so other callers and the subscription branch share one period-end formatter; it
 * returns null when BillingDates gives no description, which triggers the status fallbacks above.
 */
fun formatPeriodEnd(value: String?): String? = BillingDates.describePeriodEnd(value)

/**
 * Wide-layout spinner. The icon turns through 360 degrees every 1000 ms with linear easing and
 * repeats forever, and the box reports an indeterminate progress bar for accessibility services.
 */
@Composable
private fun SubscriptionLoadingIndicator() {
    val transition = rememberInfiniteTransition(label = "settings-subscription-loading")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1000, easing = LinearEasing)),
        label = "settings-subscription-loading-rotation",
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ui-shell:settings:subscription:loading")
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Rotation is read inside the graphicsLayer block, so each animation frame updates the
        // layer instead of recomposing the icon.
        TangleIcon(
            AppIcons.placeholder(),
            contentDescription = "Loading",
            modifier = Modifier.graphicsLayer { rotationZ = rotation },
            size = TangleIconSize.Icon20,
        )
    }
}

/**
 * Body text appears only when non-blank; price appears whenever non-null, which toPageState
 * already limits to non-blank strings.
 */
@Composable
private fun SubscriptionIntroCopy(state: SubscriptionPageUi) {
    if (state.body.isNotBlank()) {
        TangleText(
            text = state.body,
            style = TangleDesignSystem.typography.body,
            modifier = Modifier.testTag("ui-shell:settings:subscription:status"),
        )
    }
    state.price?.let { price ->
        TangleText(
            text = price,
            style = TangleDesignSystem.typography.bodyStrong,
            modifier = Modifier.testTag("ui-shell:settings:subscription:price"),
        )
    }
}

/**
 * Items are spaced 16 apart, and a title and body inside one item sit 4 apart. Blank titles are
 * skipped, so the untitled fallback item from offerState renders as body text alone.
 */
@Composable
private fun SubscriptionOfferItems(section: SubscriptionOfferSectionUi) {
    Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16), horizontalAlignment = Alignment.Start) {
        section.items.forEach { item ->
            Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4), horizontalAlignment = Alignment.Start) {
                if (item.title.isNotBlank()) {
                    TangleText(text = item.title, style = TangleDesignSystem.typography.label)
                }
                if (item.body.isNotBlank()) {
                    TangleText(text = item.body, style = TangleDesignSystem.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Buttons appear left to right as primary, secondary, tertiary and sign-out, each only when its
 * label is non-null. The fallback test tags apply only when a label is set without a tag.
 */
@Composable
private fun SubscriptionActionRow(
    state: SubscriptionPageUi,
    onSignIn: () -> Unit,
    onOpenOffer: () -> Unit,
    onManageSubscription: () -> Unit,
    onRestore: () -> Unit,
    effects: EmailConfirmationActions,
    onSignOut: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click handler reads the tag at click time through dispatchPrimaryAction rather than
        // the label, so renaming a label keeps behaviour but changing a tag string moves the
        // button to another callback.
        state.primaryLabel?.let { label ->
            TangleButton(
                label = label,
                onClick = { dispatchPrimaryAction(state, onSignIn, effects, onManageSubscription, onOpenOffer) },
                modifier = Modifier.testTag(state.primaryTag ?: "ui-shell:settings:subscription:cta"),
            )
        }
        state.secondaryLabel?.let { label ->
            TangleButton(
                label = label,
                onClick = { dispatchRestoreAction(state, onRestore, effects, onOpenOffer) },
                appearance = TangleButtonAppearance.Ghost,
                modifier = Modifier.testTag(state.secondaryTag ?: "ui-shell:settings:subscription:restore"),
                loading = state.secondaryLoading,
            )
        }
        // Only the unconfirmed-email overlay sets a tertiary label, so this link always calls
        // effects.onUseDifferentEmail.
        state.tertiaryLabel?.let { label ->
            TangleButton(
                label = label,
                onClick = effects.onUseDifferentEmail,
                appearance = TangleButtonAppearance.Link,
                modifier = Modifier.testTag(state.tertiaryTag ?: "ui-shell:settings:subscription:use-different-email"),
            )
        }
        // Every billing branch except Loading, and the overlays built on it, sets a sign-out
        // label, so this destructive button appears on the subscription page.
        state.signOutLabel?.let { label ->
            TangleButton(
                label = label,
                onClick = onSignOut,
                tone = TangleButtonTone.Destructive,
                modifier = Modifier.testTag(state.signOutTag ?: "ui-shell:settings:subscription:sign-out"),
            )
        }
    }
}

/**
 * Example: a BACKEND_CANCEL subscription has the cancel tag and calls onManageSubscription, the
 * same callback as the manage tag. Cancellation and management flows are told apart by the caller,
 * not here.
 */
private fun dispatchPrimaryAction(
    state: SubscriptionPageUi,
    onSignIn: () -> Unit,
    effects: EmailConfirmationActions,
    onManageSubscription: () -> Unit,
    onOpenOffer: () -> Unit,
) {
    // Tags not listed, such as the generic cta fallback, go to onOpenOffer.
    when (state.primaryTag) {
        "ui-shell:settings:subscription:sign-in" -> onSignIn()
        "ui-shell:settings:subscription:resend" -> effects.onResend()
        "ui-shell:settings:subscription:cancel" -> onManageSubscription()
        "ui-shell:settings:subscription:manage" -> onManageSubscription()
        // A null tag also opens the offer; in practice the action row renders no primary button
        // when the label is null, and toPageState clears the label and tag together.
        null -> onOpenOffer()
        else -> onOpenOffer()
    }
}

/**
 * Example: "Become a supporter" carries the subscribe tag, hits the else branch and calls
 * onOpenOffer. "Restore purchases" and "Manage billing" both carry the restore tag and call
 * onRestore.
 */
private fun dispatchRestoreAction(
    state: SubscriptionPageUi,
    onRestore: () -> Unit,
    effects: EmailConfirmationActions,
    onOpenOffer: () -> Unit,
) {
    when (state.secondaryTag) {
        "ui-shell:settings:subscription:confirmed-log-in" -> effects.onConfirmedLogIn()
        "ui-shell:settings:subscription:restore" -> onRestore()
        else -> onOpenOffer()
    }
}

/**
 * The header group is emitted only when it has something to show, so an empty group adds no extra
 * 24 spacing before the sections. Supplemental content is drawn above the headline.
 */
@Composable
private fun SubscriptionCopyColumn(
    state: SubscriptionPageUi,
    supplementalContent: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        // This condition must stay in step with the copy fields read below; leaving out a field
        // here would hide it even when set.
        if (supplementalContent != null || state.headline.isNotBlank() || state.body.isNotBlank() || state.price != null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16),
                horizontalAlignment = Alignment.Start,
            ) {
                supplementalContent?.invoke()
                if (state.headline.isNotBlank()) {
                    TangleText(
                        text = state.headline,
                        style = TangleDesignSystem.typography.heading,
                        color = DesignColors.Text.Primary.color,
                        modifier = Modifier.fillMaxWidth().semantics { heading() },
                    )
                }
                SubscriptionIntroCopy(state = state)
            }
        }
        // Each section gets its own heading-marked title when non-blank, so screen readers can
        // jump between the page headline and section titles.
        state.sections.forEach { section ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
                horizontalAlignment = Alignment.Start,
            ) {
                if (section.title.isNotBlank()) {
                    TangleText(
                        text = section.title,
                        style = TangleDesignSystem.typography.heading,
                        color = DesignColors.Text.Primary.color,
                        modifier = Modifier.fillMaxWidth().semantics { heading() },
                    )
                }
                SubscriptionOfferItems(section = section)
            }
        }
    }
}

/**
 * Wide layout. The card and copy share a row when showCard is set, with the copy taking the
 * remaining width. Otherwise the copy fills the width alone. The action row and confirmation
 * follow below.
 */
@Composable
private fun SubscriptionLoadedContent(
    state: SubscriptionPageUi,
    onSignIn: () -> Unit,
    onOpenOffer: () -> Unit,
    onDispatch: () -> Unit,
    onConfirmCancel: () -> Unit,
    onConfirmCancelCancel: () -> Unit,
    onManageSubscription: () -> Unit,
    onRestore: () -> Unit,
    effects: EmailConfirmationActions,
    onSignOut: () -> Unit,
    supplementalContent: (@Composable () -> Unit)?,
) {
    // Mirrors the header condition in SubscriptionCopyColumn and also counts sections, so a page
    // with only sections still gets the copy column.
    val hasCopyContent = state.headline.isNotBlank() ||
        state.body.isNotBlank() ||
        state.price != null ||
        state.sections.isNotEmpty() ||
        supplementalContent != null
    val hasActions = state.primaryLabel != null ||
        state.secondaryLabel != null ||
        state.signOutLabel != null ||
        state.tertiaryLabel != null
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        // Every non-loading branch of toPageState sets showCard, so on this page the card is shown
        // and the copy column is the only optional part.
        if (state.showCard || hasCopyContent) {
            if (state.showCard) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
                    verticalAlignment = Alignment.Top,
                ) {
                    // In the offer states cardCode is null, and the card receives no access code;
                    // in the subscription state it is the subscription's code or the accessCode
                    // argument, passed through orDefaultName.
                    SauceBossCard(accessCode = state.cardCode)
                    if (hasCopyContent) {
                        SubscriptionCopyColumn(
                            state = state,
                            supplementalContent = supplementalContent,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            } else {
                SubscriptionCopyColumn(
                    state = state,
                    supplementalContent = supplementalContent,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        if (hasActions) {
            SubscriptionActionRow(
                state = state,
                onSignIn = onSignIn,
                onOpenOffer = onOpenOffer,
                onManageSubscription = onManageSubscription,
                onRestore = onRestore,
                effects = effects,
                onSignOut = onSignOut,
            )
        }
        // confirmVisible comes straight from the billing state, so the confirm section can appear
        // alongside the normal action row.
        if (state.confirmVisible) {
            // The confirm blurb falls back to empty text when the subscription copy has no
            // sorry-to-see-you-go message.
            TangleSection(title = "Confirm") {
                TangleText(
                    text = state.confirmBlurb.orEmpty(),
                    style = TangleDesignSystem.typography.body,
                )
                // The subscription branch sets confirmCancel to true, so there this button calls
                // onConfirmCancel; onDispatch is reached only for a page state with confirmCancel
                // false.
                TangleButton(
                    label = state.confirmLabel,
                    onClick = if (state.confirmCancel) onConfirmCancel else onDispatch,
                    modifier = Modifier.testTag("ui-shell:settings:subscription:confirm"),
                )
                // Back always calls onConfirmCancelCancel, which is expected to drop the billing
                // state out of its confirmable state and hide this section.
                TangleButton(
                    label = "Back",
                    onClick = onConfirmCancelCancel,
                    appearance = TangleButtonAppearance.Ghost,
                )
            }
        }
    }
}

/**
 * The entry point wires the loading gate, the page mapping and the layout choice. Callbacks pass
 * straight through to whichever layout is active; onSignOut and effects default to no-ops and
 * default actions.
 */
@Composable
fun SettingsSubscriptionPage(
    subscriptionState: BillingState,
    onSignIn: () -> Unit,
    onOpenOffer: () -> Unit,
    onDispatch: () -> Unit,
    onConfirmCancel: () -> Unit,
    onConfirmCancelCancel: () -> Unit,
    onManageSubscription: () -> Unit,
    onRestore: () -> Unit,
    modifier: Modifier = Modifier,
    authState: AuthState.Confirmed? = null,
    accessCode: String? = null,
    effects: EmailConfirmationActions = EmailConfirmationActions(),
    onSignOut: () -> Unit = {},
    supplementalContent: (@Composable () -> Unit)? = null,
    signedOut: AuthState.SignedOut? = null,
) {
    // Becomes true once a loading state has been observed; until then the spinner is shown.
    var hasSeenLoading by remember { mutableStateOf(subscriptionState is BillingState.Loading) }

    // Keyed on the billing state, so the flag flips on the first Loading seen after composition;
    // the remembered flag then stays true for as long as this page remains in composition.
    LaunchedEffect(subscriptionState) {
        if (subscriptionState is BillingState.Loading) hasSeenLoading = true
    }

    // Example: the first composition receives Idle with no auth state, so the page shows Loading;
    // after Loading and then a MembershipState arrive, the offer is shown. A pending email
    // confirmation bypasses this gate entirely.
    val targetState = if (authState != null || (hasSeenLoading && subscriptionState !is BillingState.Loading)) {
        subscriptionState
    } else {
        BillingState.Loading
    }

    val state = toPageState(
        targetState,
        authState,
        accessCode,
        effects.checking,
    ).let { page ->
        // Log in is offered only while signed out ([signedOut]); a confirmed email keeps its Sign in.
        if (signedOut == null && authState == null && page.primaryTag == "ui-shell:settings:subscription:sign-in") page.copy(primaryLabel = null, primaryTag = null) else page
    }
    // Compact chrome uses the compact skeleton and content. Callbacks are bundled positionally
    // into SubscriptionPageActions, so their order here must match its constructor's parameter
    // order.
    val isCompact = ShellChromeLocals.current == ShellChrome.Compact

    // The animation key is only the loading flag, so a switch between two loaded states, such as
    // offer to subscription, updates in place without a fade.
    AnimatedContent(
        targetState = state.isLoading,
        modifier = modifier.fillMaxWidth(),
        transitionSpec = { subscriptionContentTransform() },
        label = "settings-subscription-content",
    ) { isChecking ->
        if (isCompact) {
            // Compact loading shows SubscriptionCompactSkeleton instead of the rotating icon.
            if (isChecking) {
                SubscriptionCompactSkeleton()
            } else {
                SubscriptionCompactContent(
                    state,
                    SubscriptionPageActions(
                        onSignIn,
                        onOpenOffer,
                        onDispatch,
                        onConfirmCancel,
                        onConfirmCancelCancel,
                        onManageSubscription,
                        onRestore,
                        effects,
                        onSignOut,
                    ),
                    supplementalContent,
                )
            }
        } else if (isChecking) {
            // Non-compact loading uses the rotating indicator defined above.
            SubscriptionLoadingIndicator()
        } else {
            SubscriptionLoadedContent(
                state = state,
                onSignIn = onSignIn,
                onOpenOffer = onOpenOffer,
                onDispatch = onDispatch,
                onConfirmCancel = onConfirmCancel,
                onConfirmCancelCancel = onConfirmCancelCancel,
                onManageSubscription = onManageSubscription,
                onRestore = onRestore,
                effects = effects,
                onSignOut = onSignOut,
                supplementalContent = supplementalContent,
            )
        }
    }
}

/**
 * The incoming content fades in over 200 ms with emphasized easing while the outgoing content
 * fades out over 80 ms with linear easing; both run together, so the old view is mostly gone early
 * in the crossfade.
 */
private fun AnimatedContentTransitionScope<*>.subscriptionContentTransform(): ContentTransform {
    return fadeIn(animationSpec = tween(durationMillis = 200, easing = MotionTokens.Easings.emphasizedEasing)) togetherWith
        fadeOut(animationSpec = tween(durationMillis = 80, easing = MotionTokens.Easings.linearEasing))
}
