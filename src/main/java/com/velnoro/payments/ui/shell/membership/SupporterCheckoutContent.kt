/*
 * Builds, in Compose, the review screen shown before payment moves to an external checkout in the
 * browser. SupporterCheckoutContent turns the chosen plan, an optional renewal note and the
 * current MembershipState into a heading, a status banner and one summary card, and the helpers
 * below draw the parts of that card. The composables hold no state of their own, and user actions
 * leave only through the onChange and onOpenLink callbacks. The membership state decides both
 * whether the status banner appears and whether the change-plan button is offered.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.tangle.platform.billing.PriceFormatter
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleSpinner
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

/**
 * Review step shown before handing off to Vatly's checkout in the browser: the live payment
 * status, a summary of the chosen plan and price, and the legal links.
 */
@Composable
fun SupporterCheckoutContent(
    choice: SupporterChoice,
    renewalNote: String?,
    state: MembershipState,
    onChange: () -> Unit,
    onOpenLink: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    // Any plan other than SupporterPlan.Yearly counts as not yearly for every label built from
    // this flag below.
    val isYearly = choice.plan == SupporterPlan.Yearly
    // The charge is formatted from the choice's amount in cents and its currency code. The same
    // string feeds the "You pay today" row and the renewal summary, so both show the same figure.
    val priceText = PriceFormatter.format(choice.amountCents, choice.currencyCode)
    // The headline figure comes from the choice's own formatPrice on interpolatedAmount, not from
    // PriceFormatter, so it can differ from priceText. The "/month" suffix beside it is shown
    // whatever the plan.
    val monthlyAmount = choice.formatPrice(choice.interpolatedAmount)

    // The test tag gives UI tests a fixed handle on the root column.
    Column(
        modifier = modifier.testTag("supporter-checkout"),
        verticalArrangement = Arrangement.spacedBy(spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        CheckoutHeading(
            title = "Review your support",
            subtitle = "You’ll pay on Vatly’s secure checkout page in your browser.",
        )

        // Live status of an out-of-app payment (browser open / confirming), if any.
        PaymentStatus(state)

        // The supporter-summary card: plan, price and billing details.
        CheckoutGroup {
            // The change button is hidden only while the state is InBrowser, including while
            // confirming. Failed and every other state still show it.
            SummaryHeader(showChange = state !is MembershipState.InBrowser, onChangePlan = onChange)

            // Plan and per-month amount.
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.space4),
                horizontalAlignment = Alignment.Start,
            ) {
                // Uses the same intervalLabel call as the Billing row, so the two always name the
                // interval identically.
                TangleText(
                    text = "Knotwork supporter · ${MembershipCopy.intervalLabel(isYearly)}",
                    style = TangleDesignSystem.typography.bodyStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.space6),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both texts align by baseline rather than by the Row's Top alignment, so the
                    // large headline amount and the small "/month" sit on one text line despite
                    // their different font sizes.
                    TangleText(
                        text = monthlyAmount,
                        style = TangleDesignSystem.typography.headline,
                        color = DesignColors.DarkTheme.DarkPrimary.tone1,
                        modifier = Modifier.alignByBaseline(),
                    )
                    TangleText(
                        text = "/month",
                        style = TangleDesignSystem.typography.bodyStyle,
                        color = DesignColors.DarkTheme.DarkPrimary.tone6,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
            }

            // Billing details as labelled rows.
            Divider()
            LedgerRow(label = "Billing", value = MembershipCopy.intervalLabel(isYearly))
            // Only this row is emphasized, which switches LedgerRow to the emphasis style and the
            // strongest text tone.
            LedgerRow(label = "You pay today", value = priceText, emphasized = true)
            LedgerRow(
                label = "Renews",
                value = MembershipCopy.recurrenceSummary(isYearly, priceText),
            )
            TangleText(
                text = "You can cancel anytime from Knotwork’s Settings.",
                style = TangleDesignSystem.typography.bodyStyle,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )

            // Seller note, then the legal links.
            Divider()
            // The possibly null renewalNote is passed straight to MembershipCopy, which decides
            // what the seller note says with or without it.
            TangleText(
                text = MembershipCopy.buildSellerNote(renewalNote),
                style = TangleDesignSystem.typography.bodyStyle,
                color = DesignColors.DarkTheme.DarkPrimary.tone6,
            )
            // Link taps are forwarded through onOpenLink, and opening them is left to the caller.
            LegalLinks(onOpenLink = onOpenLink)
        }
    }
}

/** A filled, rounded group surface for the supporter-summary card. */
@Composable
internal fun CheckoutGroup(
    containerColor: Color = DesignColors.ContrastTheme.ContrastPrimary.tone3,
    content: @Composable () -> Unit,
) {
    // The content lambda is placed in one full-width column, padded by space24 on every side and
    // spaced by space16 between children. Callers may override the fill colour.
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(containerColor, shape)
            .padding(spacing.space24),
        verticalArrangement = Arrangement.spacedBy(spacing.space16),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Places the title and the optional change button in one FlowRow. SpaceBetween pushes them to
 * opposite edges, and on a row too narrow for both, the button wraps to a second line placed
 * space4 below the title.
 */
@Composable
private fun SummaryHeader(showChange: Boolean, onChangePlan: () -> Unit) {
    val spacing = TangleDesignSystem.spacing
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        TangleText(
            text = "Your support",
            style = TangleDesignSystem.typography.headingStyle,
            modifier = Modifier.semantics { heading() }.align(Alignment.CenterVertically),
        )
        if (showChange) {
            TangleButton(
                onClick = onChangePlan,
                label = "Change amount or billing",
                appearance = TangleButtonAppearance.Link,
                size = TangleButtonSize.Small,
                tone = TangleButtonTone.Brand,
            )
        }
    }
}

/**
 * A 1dp full-width rule in the accent tone that separates the sections of the summary card.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DesignColors.AccentTheme.AccentPrimary.tone4)
    )
}

/**
 * One row of receipt-style ledger copy: a 128dp label column and an optionally emphasized value.
 * On the compact (phone) shell the label stacks above the value instead.
 */
@Composable
internal fun LedgerRow(label: String, value: String, emphasized: Boolean = false, trailing: (@Composable () -> Unit)? = null) {
    val spacing = TangleDesignSystem.spacing
    val labelColor = DesignColors.DarkTheme.DarkPrimary.tone6
    val valueStyle = if (emphasized) TangleDesignSystem.typography.emphasisStyle else TangleDesignSystem.typography.bodyStyle
    val valueColor = if (emphasized) DesignColors.DarkTheme.DarkPrimary.tone1 else DesignColors.DarkTheme.DarkPrimary.tone4
    // The chrome is read from a composition local. Only ShellChrome.Compact stacks the label above
    // the value, and every other chrome value uses the side-by-side row.
    val isCompact = ShellChromeLocals.current == ShellChrome.Compact
    if (isCompact) {
        Column(verticalArrangement = Arrangement.spacedBy(spacing.space2), horizontalAlignment = Alignment.Start) {
            TangleText(text = label, style = TangleDesignSystem.typography.bodyStyle, color = labelColor)
            TangleText(text = value, style = valueStyle, color = valueColor)
            trailing?.invoke()
        }
    } else {
        // In the row layout the label column is fixed at 128dp. The value takes all remaining
        // width through weight(1f), so long values wrap inside their own column instead of pushing
        // the label.
        Row(horizontalArrangement = Arrangement.spacedBy(spacing.space16), verticalAlignment = Alignment.Top) {
            TangleText(
                text = label,
                style = TangleDesignSystem.typography.bodyStyle,
                color = labelColor,
                modifier = Modifier.width(128.dp),
            )
            TangleText(
                text = value,
                style = valueStyle,
                color = valueColor,
                modifier = Modifier.weight(1f),
            )
            // The trailing slot comes after the weighted value, so it keeps its natural width at
            // the row's end. In the compact column it appears under the value instead.
            trailing?.invoke()
        }
    }
}

/**
 * Live status of an out-of-app payment: copy while the browser checkout is open (with a spinner
 * while confirming), or a failure message.
 */
@Composable
private fun PaymentStatus(state: MembershipState) {
    val spacing = TangleDesignSystem.spacing
    // Only InBrowser and Failed produce a banner. For any other state the function returns before
    // emitting anything, so no empty box is drawn. Example: InBrowser with confirming true gives
    // the title "Confirming your payment" with no error styling.
    val (title, message, isError) = when (state) {
        is MembershipState.InBrowser -> if (state.confirming) {
            Triple("Confirming your payment", "This usually takes a few seconds. There’s no need to pay again.", false)
        } else {
            Triple("Finish paying in your browser", "Vatly’s checkout is open in your browser. Once you’ve paid, your perks switch on here.", false)
        }
        is MembershipState.Failed -> Triple(null, state.message, true)
        else -> return
    }
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    // The error flag swaps both the fill and the border colour. The polite live region makes
    // accessibility services announce changes to this banner, such as the move into confirming,
    // without interrupting current speech.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isError) DesignColors.ContrastTheme.ContrastSurface.tone1 else DesignColors.ContrastTheme.ContrastPrimary.tone3,
                shape
            )
            .border(
                1.dp,
                if (isError) DesignColors.AccentTheme.AccentSurface.tone3 else DesignColors.AccentTheme.AccentPrimary.tone4,
                shape
            )
            .padding(spacing.space16)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag("supporter-payment-status"),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.Top,
    ) {
        // The spinner appears only during the confirming phase. The plain browser-open phase and
        // failures show text alone.
        if (state is MembershipState.InBrowser && state.confirming) {
            TangleSpinner()
        }
        Column(verticalArrangement = Arrangement.spacedBy(spacing.space4), horizontalAlignment = Alignment.Start) {
            // Failed carries a null title, so a failure shows only its message, coloured in the
            // tertiary error tone.
            title?.let { TangleText(text = it, style = TangleDesignSystem.typography.emphasisStyle) }
            TangleText(
                text = message,
                style = TangleDesignSystem.typography.bodyStyle,
                color = if (isError) DesignColors.DarkTheme.DarkTertiary.tone3 else DesignColors.DarkTheme.DarkPrimary.tone4,
            )
        }
    }
}

/**
 * Renders a fixed list of label and address pairs as small neutral link buttons, each marked with
 * an external-link icon. The FlowRow wraps them onto extra lines when they do not fit one row.
 */
@Composable
private fun LegalLinks(onOpenLink: (String) -> Unit) {
    val spacing = TangleDesignSystem.spacing
    FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.space16)) {
        // Each button captures its own address and hands it to onOpenLink on click. Reordering
        // this list changes the on-screen order of the links.
        listOf(
            "Vatly buyer terms" to "https://vatly.com/legal/buyer-terms",
            "Knotwork terms" to "https://www.app.example/terms",
            "Refunds" to "https://www.app.example/supporters#refunds",
            "Knotwork privacy" to "https://www.app.example/privacy",
        ).forEach { (label, url) ->
            TangleButton(
                onClick = { onOpenLink(url) },
                label = label,
                appearance = TangleButtonAppearance.Link,
                size = TangleButtonSize.Small,
                tone = TangleButtonTone.Neutral,
                trailingIcon = AppIcons.arrowSquareOut,
            )
        }
    }
}
