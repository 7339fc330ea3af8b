package com.velnoro.payments.ui.shell.membership

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.tangle.platform.billing.BillingCatalog
import com.velnoro.tangle.platform.billing.BillingPlan

/**
 * Extracts the [BillingCatalog] from the [plan], or `null` if the offer has not been loaded.
 */
fun offerOf(plan: BillingPlan): BillingCatalog? = (plan as? BillingPlan.OfferLoaded)?.catalog

/**
 * A gate that blocks rendering the checkout [content] until the supporter catalog has successfully loaded.
 * Renders a "Loading..." placeholder or a "Retry" option based on the [plan] state.
 */
@Composable
fun SupporterOfferGate(
    plan: BillingPlan,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (BillingCatalog) -> Unit,
) {
    // Content renders only when plan is OfferLoaded; every other state stays in the placeholder
    // column, so content never sees a missing catalog.
    val offer = offerOf(plan)
    if (offer != null) {
        content(offer)
    } else {
        // The caller's modifier applies only to the placeholder column, not to content.
        Column(modifier = modifier) {
            // Loading is checked before failure because only this state should show the polite
            // live-region text; screen readers announce it without interrupting.
            if (plan is BillingPlan.Loading) {
                TangleText(
                    "Loading supporter details…",
                    style = TangleDesignSystem.typography.bodyStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone4,
                    modifier = Modifier
                        .semantics { liveRegion = LiveRegionMode.Polite }
                        .testTag("supporter-offer-loading"),
                )
            } else {
                // Any plan that is neither loaded nor Loading falls through to the failure view,
                // so a new BillingPlan state shows Retry rather than the spinner.
                SupporterOfferFailedContent(onRetry = onRetry)
            }
        }
    }
}
