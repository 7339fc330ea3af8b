/*
 * Builds the supporter contribution screen: resolveSelection turns the stored
 * SupporterContribution (a plan plus an optional fractional slider level) into a SupporterChoice
 * against the billing catalog. That choice drives the price headline, the plan toggle, the slider
 * and the impact card. The composable keeps no contribution state of its own. Each plan or slider
 * change is computed as a new SupporterContribution and passed to onContributionChange, so the
 * caller must pass it back in before the screen updates. selectPlan rescales the level when the
 * two plans have different tier counts, and sliderPosition gives a starting level from the price's
 * default amount when none is stored.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.tangle.platform.billing.BillingCatalog
import com.velnoro.tangle.platform.billing.BillingPrice
import com.velnoro.tangle.platform.billing.PriceFormatter
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControl
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControlAppearance
import com.velnoro.p3.ui.designsystem.components.TangleSlider
import com.velnoro.p3.ui.designsystem.components.TangleSliderMark
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.DesignFonts
import com.velnoro.p3.ui.designsystem.tokens.enterTransition
import com.velnoro.p3.ui.designsystem.tokens.exitTransition

// ─── Pricing tiers ─────────────────────────────────────────────────────────

// Fractional tier index of the default amount, interpolated between the neighbouring tiers.
private fun sliderPosition(price: BillingPrice): Float {
    // Tiers are compared as whole currency units, so the default in cents is divided by 100 and
    // clamped into the tier range before it is placed.
    val tiers = stepValuesFor(price)
    val amount = (price.defaultAmountCents / 100).toInt().coerceIn(tiers.first(), tiers.last())
    // indexOfLast finds the tier at or below the amount. Clamping to size - 2 keeps segmentStart +
    // 1 a valid index, so an amount equal to the top tier lands in the last segment with fraction
    // 1. This relies on there being at least two tiers.
    val segmentStart = tiers.indexOfLast { amount >= it }.coerceIn(0, tiers.size - 2)
    // Example with tiers 3, 5, 10, 20 and a default of 750 cents: amount 7, segmentStart 1, and
    // the result is 1 + (7 - 5) / (10 - 5) = 1.4.
    return segmentStart + (amount - tiers[segmentStart]).toFloat() /
        (tiers[segmentStart + 1] - tiers[segmentStart])
}

/**
 * Maps the plan to a billing interval and takes that interval's price, falling back to the
 * catalog's first price. It returns null only when the catalog has no prices. A stored level wins
 * over the default position, and either one is clamped from 0 to the last tier index, so a level
 * saved under a price with more tiers cannot run past this price's tiers.
 */
fun resolveSelection(contribution: SupporterContribution, catalog: BillingCatalog): SupporterChoice? {
    val interval = if (contribution.plan == SupporterPlan.Yearly) ContributionInterval.YEAR else ContributionInterval.MONTH
    val price = catalog.priceFor(interval) ?: catalog.prices().firstOrNull() ?: return null
    val max = stepValuesFor(price).size - 1
    return SupporterChoice(price, (contribution.level ?: sliderPosition(price)).coerceIn(0f, max.toFloat()))
}

// Switches the plan and rescales the slider level to the new plan's tier count.
fun selectPlan(
    contribution: SupporterContribution,
    plan: SupporterPlan,
    catalog: BillingCatalog,
): SupporterContribution {
    // With no resolvable selection there is no level to rescale, so only the plan is swapped and
    // the stored level is kept.
    val selection = resolveSelection(contribution, catalog) ?: return contribution.copy(plan = plan)
    val interval = if (plan == SupporterPlan.Yearly) ContributionInterval.YEAR else ContributionInterval.MONTH
    // Unlike resolveSelection, there is no fallback to another price here: if the new plan has no
    // price, only the plan changes.
    val price = catalog.priceFor(interval) ?: return contribution.copy(plan = plan)
    // oldMax is floored at 1, so the division below never divides by zero.
    val oldMax = (selection.stepValues.size - 1).coerceAtLeast(1)
    val newMax = stepValuesFor(price).size - 1
    // The level keeps its relative position along the slider. For example, level 1.5 with oldMax 3
    // becomes 1.5 / 3 * 5 = 2.5 when the new price has newMax 5.
    val carriedLevel = if (oldMax == newMax) {
        selection.level
    } else {
        (selection.level / oldMax * newMax)
    }
    // A new instance is built rather than copied, so only plan and level are set from here.
    return SupporterContribution(plan = plan, level = carriedLevel)
}

private fun planLabel(plan: SupporterPlan): String =
    if (plan == SupporterPlan.Yearly) "Yearly" else "Monthly"

/**
 * The label always says per month, matching the slider's monthly wording whichever plan is chosen.
 */
private fun SupporterChoice.amountLabel(amount: Int): String =
    "${formatPrice(amount)} per month"

// ─── Supporter plan selection ──────────────────────────────────────────────

@Composable
fun SupporterPlanSelectionContent(
    contribution: SupporterContribution,
    catalog: BillingCatalog,
    onContributionChange: (SupporterContribution) -> Unit,
    modifier: Modifier = Modifier,
    onFooterAction: (() -> Unit)? = null,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val prefersReducedMotion = CompositionFlags.prefersReducedMotion.current
    // An empty catalog yields no selection, and the composable then emits nothing.
    val selection = resolveSelection(contribution, catalog) ?: return
    // Fades the yearly billing line on top of AnimatedVisibility's own transition. Reduced motion
    // shortens the fade from 200 ms to 80 ms.
    val annualBillingOpacity by animateFloatAsState(
        targetValue = if (selection.plan == SupporterPlan.Yearly) 1f else 0f,
        animationSpec = tween(if (prefersReducedMotion) 80 else 200),
        label = "annual-billing-opacity",
    )
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing.space24)) {
        Column(
            modifier = Modifier.padding(bottom = spacing.space16),
            verticalArrangement = Arrangement.spacedBy(spacing.space4),
        ) {
            TangleText(
                "Choose your support",
                style = typography.title,
                color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                modifier = Modifier.semantics { heading() },
            )
            TangleText(
                "Every amount includes the same supporter perks.",
                style = typography.body,
                color = DesignColors.DarkTheme.DarkSecondary.instance.tone4,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(spacing.space24)) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(spacing.space12),
            ) {
                Column(verticalArrangement = Arrangement.Top) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(spacing.space6),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Shows the slider's current amount, not the billed total. Both texts
                        // align by baseline, so the smaller /month suffix sits on the headline's
                        // baseline.
                        TangleText(
                            selection.formatPrice(selection.interpolatedAmount),
                            modifier = Modifier.alignByBaseline(),
                            style = typography.headline,
                        )
                        TangleText(
                            "/month",
                            modifier = Modifier.alignByBaseline(),
                            style = typography.caption,
                            color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
                        )
                    }
                    AnimatedVisibility(
                        visible = selection.plan == SupporterPlan.Yearly,
                        enter = enterTransition(prefersReducedMotion),
                        exit = exitTransition(prefersReducedMotion),
                    ) {
                        // For the yearly plan, the full billed amount from amountCents is shown in
                        // the price's currency below the monthly figure.
                        TangleText(
                            "${PriceFormatter.format(selection.amountCents, selection.currencyCode)} billed yearly",
                            style = typography.label,
                            color = DesignColors.DarkTheme.DarkSecondary.instance.tone3,
                            modifier = Modifier.padding(top = spacing.space4).graphicsLayer { alpha = annualBillingOpacity },
                        )
                    }
                }
                // The plan toggle appears only when the catalog has more than one price. It then
                // offers only the plans whose interval has a price, with Yearly listed first.
                if (catalog.prices().size > 1) {
                    val plans = listOf(SupporterPlan.Yearly, SupporterPlan.Monthly)
                        .filter { catalog.priceFor(if (it == SupporterPlan.Yearly) ContributionInterval.YEAR else ContributionInterval.MONTH) != null }
                    // Selecting a plan goes through selectPlan, so the slider level is rescaled
                    // before the result is reported.
                    TangleSegmentedControl(
                        segments = plans,
                        selected = selection.plan,
                        onSelect = { onContributionChange(selectPlan(contribution, it, catalog)) },
                        label = ::planLabel,
                        modifier = Modifier.semantics { contentDescription = "Billing interval" },
                        appearance = TangleSegmentedControlAppearance.Inline,
                    )
                }
            }
            // The slider moves over amounts between the first and last tier. Each change is
            // converted back to a fractional level with withAmount, and only that level is written
            // into the contribution, which keeps its plan. Each mark is labelled with its
            // formatted amount, and the mark equal to recommendedAmount gets a Recommended detail.
            TangleSlider(
                value = selection.interpolatedAmount,
                onValueChange = { onContributionChange(contribution.copy(level = selection.withAmount(it).level)) },
                valueRange = selection.stepValues.first()..selection.stepValues.last(),
                contentDescription = "Monthly support amount",
                marks = selection.markAmounts.map { amount ->
                    TangleSliderMark(
                        value = amount,
                        label = selection.formatPrice(amount),
                        detail = if (amount == selection.recommendedAmount) "Recommended" else null,
                    )
                },
                formatValue = { selection.amountLabel(it) },
            )
        }

        // findTierIndex indexes four fixed lists inside the card, so it must be between 0 and 3.
        ContributionImpactCard(selection.findTierIndex)

        // The redemption button is shown only when a footer action is supplied.
        if (onFooterAction != null) {
            Box(modifier = Modifier.padding(top = spacing.space16)) {
                SupporterCardRedemptionButton(onFooterAction)
            }
        }
    }
}

/**
 * Renders a card describing what the chosen tier funds. index picks the heading, body and
 * emphasized ending from parallel lists, and it also decides how many of the four level bars are
 * filled.
 */
@Composable
private fun ContributionImpactCard(index: Int) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // Tiers 0 and 1 use tertiary accents. Tiers 2 and 3 share a secondary tone, which also colours
    // the border and heading at index 3.
    val accent = when (index) {
        0 -> DesignColors.DarkTheme.DarkTertiary.instance.tone2
        1 -> DesignColors.DarkTheme.DarkTertiary.instance.tone1
        else -> DesignColors.DarkTheme.DarkSecondary.instance.tone4
    }
    val headings = listOf(
        "Helps cover running costs",
        "Helps fund development",
        "More time for Tangle",
        "We are eternally grateful",
    )
    // Each body runs straight into the ending at the same index, and the ending is styled in the
    // accent colour and emphasized weight. The ending at index 3 is empty, so its body is a full
    // sentence.
    val bodies = listOf(
        "Covers the cost of providing supporter services, but ",
        "Your support helps cover running costs, and ",
        "Extra support helps us work toward spending ",
        "Your extra support helps fund Tangle’s future development. Thank you!",
    )
    val endings = listOf(
        "doesn’t fund our time to develop Tangle.",
        "helps make working on Tangle sustainable.",
        "more time building Tangle.",
        "",
    )
    val shape = RoundedCornerShape(TangleDesignSystem.radii.large)
    // Only index 3 gets an accent border, drawn inside the same rounded shape as the background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DesignColors.ContrastTheme.ContrastPrimary.instance.tone3, shape)
            .let { if (index == 3) it.border(TangleDesignSystem.strokes.regular, accent, shape) else it }
            .padding(spacing.space16),
        verticalArrangement = Arrangement.spacedBy(spacing.space16),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space12),
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                modifier = Modifier.padding(top = spacing.space4),
                horizontalArrangement = Arrangement.spacedBy(spacing.space3),
                verticalAlignment = Alignment.Top,
            ) {
                // Bars up to and including index are filled. For example, index 1 fills bars 0 and
                // 1 with the accent and leaves bars 2 and 3 muted. From index 2 on, filled bars
                // use a contrast colour instead of the accent.
                repeat(4) { level ->
                    Box(
                        modifier = Modifier
                            .width(spacing.space4)
                            .height(spacing.space16)
                            .background(
                                if (level <= index) { if (index >= 2) DesignColors.ContrastTheme.ContrastSecondary.instance.tone8 else accent }
                                else DesignColors.ContrastTheme.ContrastPrimary.instance.tone7,
                                RoundedCornerShape(TangleDesignSystem.radii.small),
                            ),
                    )
                }
            }
            // weight(1f) gives the text all the width left after the bars.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(spacing.space2)) {
                // At index 3 the heading takes the accent colour, and the body below switches to
                // the brighter primary tone.
                TangleText(headings[index], style = typography.titleSmall, color = if (index == 3) accent else DesignColors.DarkTheme.DarkPrimary.instance.tone1, modifier = Modifier.semantics { heading() })
                TangleText(
                    text = buildAnnotatedString {
                        append(bodies[index])
                        withStyle(SpanStyle(color = accent, fontWeight = DesignFonts.Weights.instance.emphasized)) { append(endings[index]) }
                    },
                    style = typography.caption,
                    color = if (index == 3) DesignColors.DarkTheme.DarkPrimary.instance.tone1 else DesignColors.DarkTheme.DarkPrimary.instance.tone4,
                )
            }
        }
    }
}
