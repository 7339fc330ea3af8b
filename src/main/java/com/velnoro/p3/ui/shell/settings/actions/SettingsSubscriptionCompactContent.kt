/*
 * Renders the compact subscription settings screen from one SubscriptionPageUi value and forwards
 * taps to the callbacks in SubscriptionPageActions; it also provides a loading placeholder for the
 * same screen. SubscriptionCompactContent stacks the blocks top to bottom: optional card art, the
 * identity block, offer sections, action buttons, an optional confirm section and an optional
 * sign-out row. The private helpers each draw one block, and the identity and button blocks emit
 * nothing when all the fields they show are blank or null. No state is kept here, so every
 * recomposition rebuilds the layout from the page value. Button handlers pick their callback by
 * matching tag strings, so those tags serve both as test identifiers and as routing keys.
 */
package com.velnoro.p3.ui.shell.settings.actions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleListItem
import com.velnoro.p3.ui.designsystem.components.TangleListItemLeading
import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.p3.ui.designsystem.components.TangleSection
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.shell.branding.sauceboss.SauceBossCard

/**
 * Entry point for the compact layout. Blocks are spaced by space24 and centred horizontally, while
 * each offer section left-aligns its own content. The caller owns both the page snapshot and the
 * action callbacks, and this function only reads them.
 */
@Composable
fun SubscriptionCompactContent(
    page: SubscriptionPageUi,
    usernameActions: SubscriptionPageActions,
    secondaryContent: (@Composable () -> Unit)? = null
) {
    val spacing = TangleDesignSystem.spacing

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ui-shell:settings:subscription:compact"),
        verticalArrangement = Arrangement.spacedBy(spacing.space24),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Touch card art (if available)
        if (page.showCard) {
            // Shown only when showCard is true, and cardCode is passed through unchanged.
            SauceBossCard(page.cardCode)
        }

        // 1. Identity / status block
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space4),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Secondary content rendered before identity block
            secondaryContent?.invoke()

            // secondaryContent is drawn above the identity text inside the same space4 column, so
            // whatever the caller supplies sits tight against the headline instead of taking a
            // full space24 gap.
            SubscriptionCompactIdentity(page = page)
        }

        // 2. Offer sections
        page.sections.forEach { section ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space16),
                horizontalAlignment = Alignment.Start
            ) {
                // A blank or whitespace-only section title is skipped, but the section's items are
                // still drawn below it.
                if (section.title.isNotBlank()) {
                    TangleText(
                        text = section.title,
                        style = TangleDesignSystem.typography.headline,
                        color = DesignColors.DarkTheme.DarkPrimary.tone1,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { heading() }
                    )
                }

                // Items follow the optional title, with a space16 gap between title and list.
                SubscriptionCompactOfferItems(section = section)
            }
        }

        // 3. Actions
        SubscriptionCompactButtons(page = page, usernameActions = usernameActions)

        // 4. Confirm state
        if (page.confirmVisible) {
            // The confirm block appears only while confirmVisible is true and is placed after the
            // normal action buttons, so those buttons stay on screen during confirmation.
            TangleSection(title = "Confirm") {
                // A null confirmBlurb is drawn as empty text rather than removing the text slot.
                TangleText(
                    text = page.confirmBlurb ?: "",
                    style = TangleDesignSystem.typography.body
                )

                // The main confirm button has two possible meanings, chosen by the confirmCancel
                // flag.
                TangleButton(
                    text = page.confirmLabel,
                    onClick = if (page.confirmCancel) {
                        // With confirmCancel true, for example when the user is confirming a
                        // cancellation, the tap goes to onConfirmCancel.
                        usernameActions.onConfirmCancel
                    } else {
                        // Otherwise the tap goes to onDispatch. Both callbacks are passed directly
                        // as function values and are not wrapped in a lambda.
                        usernameActions.onDispatch
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("ui-shell:settings:subscription:confirm"),
                    leadingIcon = null,
                    trailingIcon = null
                )

                // Back always calls onConfirmCancelCancel, whatever the value of confirmCancel.
                TangleButton(
                    text = "Back",
                    onClick = usernameActions.onConfirmCancelCancel,
                    modifier = Modifier.fillMaxWidth(),
                    appearance = TangleButtonAppearance.Ghost,
                    leadingIcon = null,
                    trailingIcon = null
                )
            }
        }

        // 5. Sign out
        page.signOutLabel?.let { label ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The row exists only when signOutLabel is non-null. When signOutTag is null, the
                // test tag falls back to the default sign-out tag.
                TangleListItem(
                    title = label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(page.signOutTag ?: "ui-shell:settings:subscription:sign-out"),
                    leading = TangleListItemLeading.None,
                    trailing = TangleListItemTrailing.None,
                    onClick = usernameActions.onSignOut
                )
            }
        }
    }
}

/**
 * Draws the centred headline, status body and price. The whole column is skipped when headline and
 * body are blank and price is null. For example, headline " ", body "" and price null produce
 * nothing, while price "" still produces the column with an empty price line.
 */
@Composable
private fun SubscriptionCompactIdentity(
    page: SubscriptionPageUi
) {
    val spacing = TangleDesignSystem.spacing

    if (page.headline.isNotBlank() || page.body.isNotBlank() || page.price != null) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space4),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Headline
            if (page.headline.isNotBlank()) {
                // The headline style is copied with centre alignment and marked as a semantic
                // heading, so screen readers can jump to it.
                TangleText(
                    text = page.headline,
                    style = TangleDesignSystem.typography.headline.copy(
                        textAlign = TextAlign.Center
                    ),
                    color = DesignColors.DarkTheme.DarkPrimary.tone1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { heading() }
                )
            }

            // Body
            if (page.body.isNotBlank()) {
                // The body is dimmer than the headline (tone4 against tone1) and carries the
                // status test tag.
                TangleText(
                    text = page.body,
                    style = TangleDesignSystem.typography.body.copy(
                        textAlign = TextAlign.Center
                    ),
                    color = DesignColors.DarkTheme.DarkPrimary.tone4,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("ui-shell:settings:subscription:status")
                )
            }

            // Price
            page.price?.let { price ->
                TangleText(
                    text = price,
                    style = TangleDesignSystem.typography.bodyStrong.copy(
                        textAlign = TextAlign.Center
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("ui-shell:settings:subscription:price")
                )
            }
        }
    }
}

/**
 * Offer section rendering helper.
 *
 * This renders a vertical list of SubscriptionOfferItemUi items with:
 * - title as itemTitle typography
 * - body as itemBody optional
 */
@Composable
private fun SubscriptionCompactOfferItems(
    section: SubscriptionOfferSectionUi
) {
    // Items are spaced by space8 from each other, and an item's title and body by space4.
    val spacing = TangleDesignSystem.spacing

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.Start
    ) {
        section.items.forEach { item ->
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.space4),
                horizontalAlignment = Alignment.Start
            ) {
                // Title and body are checked separately, so an item can show just one of them.
                if (item.title.isNotBlank()) {
                    TangleText(
                        text = item.title,
                        style = TangleDesignSystem.typography.itemTitle
                    )
                }
                if (item.body.isNotBlank()) {
                    TangleText(
                        text = item.body,
                        style = TangleDesignSystem.typography.body
                    )
                }
            }
        }
    }
}

/**
 * Draws up to three stacked buttons, each present only when its label is non-null. The primary tap
 * is routed by primaryTag: the cancel and manage tags both call onManageSubscription, resend calls
 * navigator.onResend, sign-in calls onSignIn, and any other tag, including null, calls
 * onOpenOffer. A null primaryTag therefore opens the offer and is tagged with the cta fallback.
 * The secondary tap routes restore to onRestore, confirmed-log-in to navigator.onConfirmedLogIn
 * and anything else to onOpenOffer; its test tag falls back to the restore tag when secondaryTag
 * is null. The tertiary link always calls navigator.onUseDifferentEmail and has a minimum height
 * of 48dp.
 */
@Composable
private fun SubscriptionCompactButtons(
    page: SubscriptionPageUi,
    usernameActions: SubscriptionPageActions
) {
    val spacing = TangleDesignSystem.spacing

    // When all three labels are null, no column is emitted at all, so the outer layout gets no
    // empty slot.
    if (page.primaryLabel != null || page.secondaryLabel != null || page.tertiaryLabel != null) {
        // The secondary button's loading indicator follows page.secondaryLoading; the primary and
        // tertiary buttons have no loading state here.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing.space8),
            horizontalAlignment = Alignment.Start
        ) {
            // Primary CTA button
            page.primaryLabel?.let { label ->
                TangleButton(
                    text = label,
                    onClick = {
                        when (page.primaryTag) {
                            "ui-shell:settings:subscription:cancel" ->
                                usernameActions.onManageSubscription()
                            "ui-shell:settings:subscription:manage" ->
                                usernameActions.onManageSubscription()
                            "ui-shell:settings:subscription:resend" ->
                                usernameActions.navigator.onResend()
                            "ui-shell:settings:subscription:sign-in" ->
                                usernameActions.onSignIn()
                            else -> usernameActions.onOpenOffer()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(page.primaryTag ?: "ui-shell:settings:subscription:cta"),
                    leadingIcon = null,
                    trailingIcon = null
                )
            }

            // Secondary (restore / confirmed log-in) button
            page.secondaryLabel?.let { label ->
                TangleButton(
                    text = label,
                    onClick = {
                        when (page.secondaryTag) {
                            "ui-shell:settings:subscription:restore" ->
                                usernameActions.onRestore()
                            "ui-shell:settings:subscription:confirmed-log-in" ->
                                usernameActions.navigator.onConfirmedLogIn()
                            else -> usernameActions.onOpenOffer()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(page.secondaryTag ?: "ui-shell:settings:subscription:restore"),
                    appearance = TangleButtonAppearance.Ghost,
                    leadingIcon = null,
                    trailingIcon = null,
                    loading = page.secondaryLoading
                )
            }

            // Tertiary (Use different email as link) button
            page.tertiaryLabel?.let { label ->
                TangleButton(
                    text = label,
                    onClick = usernameActions.navigator.onUseDifferentEmail,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag(page.tertiaryTag ?: "ui-shell:settings:subscription:use-different-email"),
                    appearance = TangleButtonAppearance.Link,
                    leadingIcon = null,
                    trailingIcon = null
                )
            }
        }
    }
}

/**
 * Placeholder shown while the subscription page is not ready: a card-shaped block followed by two
 * bars, all painted in the shared skeleton colour.
 */
@Composable
fun SubscriptionCompactSkeleton() {
    val spacing = TangleDesignSystem.spacing
    // The colour comes from the design system's remember helper, so the three boxes share one
    // value across recompositions.
    val skeletonColor = rememberTangleTableSkeletonColor()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ui-shell:settings:subscription:loading")
            .semantics {
                // Accessibility services read the placeholder as a single "Loading" element.
                contentDescription = "Loading"
                // Indeterminate range info marks it as ongoing progress with no known fraction.
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
        verticalArrangement = Arrangement.spacedBy(spacing.space16),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card placeholder is 140dp wide. aspectRatio is width divided by height, so its
        // height is 140 / 0.6155914, about 227.4dp.
        Box(
            modifier = Modifier
                .testTag("ui-shell:settings:subscription:compact:skeleton")
                .width(140.dp)
                .aspectRatio(0.6155914f)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
                .background(color = skeletonColor)
        )

        // The first bar is space160 wide and space16 tall, with medium rounded corners.
        Box(
            modifier = Modifier
                .width(spacing.space160)
                .height(spacing.space16)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                .background(color = skeletonColor)
        )

        // The second bar is narrower and shorter (space120 by space12) and also uses medium
        // corners.
        Box(
            modifier = Modifier
                .width(spacing.space120)
                .height(spacing.space12)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
                .background(color = skeletonColor)
        )
    }
}
