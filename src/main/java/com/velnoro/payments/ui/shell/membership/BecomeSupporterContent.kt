/*
 * Lays out the supporter sign-up screen: an intro with headline, explanation and a code-redemption
 * button, placed beside or above a perks panel that holds the join action. BecomeSupporterContent
 * picks the arrangement from the available width and passes the callbacks, plan and account name
 * down. SupporterPanel turns the BillingPlan into an optional price and an optional join callback
 * for SupporterJoinActions. SupporterCardRedemptionButton reads hover, press and focus from one
 * interaction source and drives a card flip and zoom from them, both turned off when the
 * reduced-motion flag is set.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.color.border.AccentBorder
import com.velnoro.p3.ui.designsystem.tokens.color.surface.PrimarySurface
import com.velnoro.p3.ui.designsystem.tokens.color.surface.SecondarySurface
import com.velnoro.p3.ui.designsystem.tokens.color.text.AccentText
import com.velnoro.p3.ui.designsystem.tokens.color.text.PrimaryText
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.TypeScale.FontWeights
import com.velnoro.p3.ui.shell.branding.sauceboss.SauceBossCardSurface
import com.velnoro.p3.ui.shell.branding.sauceboss.SauceBossCardPose
import com.velnoro.tangle.platform.billing.BillingPlan
import com.velnoro.tangle.platform.billing.Perk
import com.velnoro.tangle.platform.billing.PriceFormatter

/**
 * Public entry point; a null onJoin means no join button appears, while plan, onRetry and
 * containerColor pass unchanged to the perks panel.
 */
@Composable
fun BecomeSupporterContent(
    onJoin: (() -> Unit)?,
    onRedeem: () -> Unit,
    plan: BillingPlan,
    onRetry: () -> Unit,
    accountName: String? = null,
    modifier: Modifier = Modifier,
    containerColor: Color = PrimarySurface.tone3,
) {
    val spacing = TangleDesignSystem.spacing

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // BoxWithConstraints exposes the incoming maximum width; at 800dp or more the intro and
        // panel sit side by side, and below that they stack.
        val wide = maxWidth >= 800.dp

        if (wide) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.space40),
            ) {
                // The intro is the only weighted child, so Row measures the panel first at up to
                // 360dp and gives the intro all the width left after the space40 gap.
                SupporterIntro(
                    modifier = Modifier.weight(4f),
                    onRedeem = onRedeem,
                )
                // widthIn followed by fillMaxWidth lets the panel grow with its parent but never
                // past 360dp; the stacked layout uses the same modifier, so the panel stays narrow
                // there too.
                SupporterPanel(
                    onJoin = onJoin,
                    plan = plan,
                    onRetry = onRetry,
                    accountName = accountName,
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(),
                    containerColor = containerColor,
                )
            }
        } else {
            // Stacked layout for narrower widths; the intro has no weight here and takes its
            // natural height.
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.space32),
            ) {
                SupporterIntro(
                    onRedeem = onRedeem,
                )
                SupporterPanel(
                    onJoin = onJoin,
                    plan = plan,
                    onRetry = onRetry,
                    accountName = accountName,
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(),
                    containerColor = containerColor,
                )
            }
        }
    }
}

/**
 * Text block and redemption button, separated by space40, with the headline and paragraph spaced
 * more tightly inside.
 */
@Composable
private fun SupporterIntro(
    onRedeem: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.space40),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.space20),
        ) {
            // The first line is coloured through a span so the whole headline stays one text node
            // marked as a heading, and the newline inside the span ends that first line.
            TangleText(
                buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            color = AccentText.sauceBossRed,
                        ),
                    ) {
                        append("Support Tangle\n")
                    }
                    append("Help make what’s next")
                },
                style = typography.headline,
                modifier = Modifier.semantics { heading() },
            )
            TangleText(
                buildAnnotatedString {
                    append("Tangle is made possible by supporters. If a feature cost us money to run, it’s for supporters. ")
                    // The paragraph's base colour tone4 comes from the color argument; this span
                    // overrides it to tone1 and bold for the closing sentence only.
                    withStyle(
                        style = SpanStyle(
                            color = PrimaryText.tone1,
                            fontWeight = FontWeights.weightBold,
                        ),
                    ) {
                        append("Everything else is free for everyone, and always will be.")
                    }
                },
                style = typography.bodyLarge,
                color = PrimaryText.tone4,
            )
        }
        SupporterCardRedemptionButton(onRedeem = onRedeem)
    }
}

/**
 * Public so it can be used outside this screen; a click anywhere on the outer Box calls onRedeem,
 * and the card artwork is layered over the row and left out of the semantics tree.
 */
@Composable
fun SupporterCardRedemptionButton(onRedeem: () -> Unit) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val buttonShape = RoundedCornerShape(TangleDesignSystem.radii.large)
    // One remembered interaction source is handed to tangleClickable, and the three flags below
    // read from it, so the background, zoom and flip react to the same events.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // isDark holds prefersReducedMotion; when true the zoom target stays 1, the tween lasts 0ms,
    // rotationY is pinned to 0 and the flip effect never animates.
    val isDark = CompositionFlags.prefersReducedMotion.current
    val cardRotation = remember { Animatable(0f) }
    // Remembered flag, false only until the flip effect first runs, which lets the effect tell the
    // entrance flip from later hover changes.
    var hasObservedHoverState by remember { mutableStateOf(false) }
    // Targets 1.25 while hovered with motion allowed and 1 otherwise; the graphicsLayer multiplies
    // this into the card's shrink factor.
    val cardScale by animateFloatAsState(
        targetValue = if (isHovered && !isDark) 1.25f else 1f,
        animationSpec = tween(
            durationMillis = if (isDark) 0 else 200,
            easing = MotionTokens.Easings.emphasizedEasing,
        ),
        label = "supporter-card-hover-scale",
    )
    // Reading cardRotation.value here makes this composable recompose on every frame of the flip;
    // rotationZ is a fixed -15 degree tilt.
    val redemptionCardPose = SauceBossCardPose(
        rotationY = if (isDark) 0f else cardRotation.value,
        rotationZ = -15f,
    )

    // The card flips once when first shown, then again each time it is hovered.
    LaunchedEffect(isHovered, isDark) {
        // The effect relaunches whenever isHovered or isDark changes, cancelling a flip still
        // running; this value is read before the flag is set, so only the very first launch sees
        // true.
        val shouldPlayEntranceFlip = !hasObservedHoverState
        hasObservedHoverState = true
        // Restarting from 0 makes every flip a full 0 to 360 turn; when the pointer leaves, this
        // snap ends any flip in progress at once and no new flip starts.
        cardRotation.snapTo(0f)
        if ((shouldPlayEntranceFlip || isHovered) && !isDark) {
            // Ending at 360 looks the same as 0, so the next snapTo(0f) causes no visible jump.
            cardRotation.animateTo(
                targetValue = 360f,
                animationSpec = tween(
                    durationMillis = 900,
                    easing = MotionTokens.Easings.emphasizedEasing,
                ),
            )
        }
    }

    // Width the card should appear at on screen; divided by cardSize it gives the shrink factor
    // used in graphicsLayer.
    val cardSlotWidth = 48.dp
    // Full layout size of the card before scaling; the card is measured at this size and only
    // drawn smaller.
    val cardSize = spacing.space160 + spacing.space32
    val actionShape = buttonShape
    // Any of hover, press or focus switches to the tone6 to tone3 gradient; otherwise tone5 to
    // tone1 is used.
    val backgroundBrush = if (isHovered || isPressed || isFocused) {
        Brush.horizontalGradient(
            listOf(
                SecondarySurface.tone6,
                SecondarySurface.tone3,
            ),
        )
    } else {
        Brush.horizontalGradient(
            listOf(
                SecondarySurface.tone5,
                SecondarySurface.tone1,
            ),
        )
    }

    // The whole Box is the click target, so the row and the overlaid card share one label, role
    // and interaction source.
    Box(
        modifier = Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .tangleClickable(
                label = "Redeem a code",
                role = Role.Button,
                interactionSource = interactionSource,
                onClick = onRedeem,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The row's start padding of space8 matches the overlay slot's padding, which keeps the
        // card over the spacer.
        Row(
            modifier = Modifier
                .background(
                    brush = backgroundBrush,
                    shape = actionShape,
                )
                .border(
                    width = TangleDesignSystem.strokes.thin,
                    color = AccentBorder.brandAccent,
                    shape = actionShape,
                )
                .padding(
                    start = spacing.space8,
                    end = spacing.space20,
                    top = spacing.space8,
                    bottom = spacing.space8,
                ),
            horizontalArrangement = Arrangement.spacedBy(spacing.space24),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reserves a space32-wide slot for the card drawn by the overlay; the 52dp height also
            // sets the row's minimum height.
            Spacer(modifier = Modifier.size(width = spacing.space32, height = 52.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing.space2),
            ) {
                TangleText(
                    text = "Have a supporter card?",
                    style = typography.titleMedium,
                )
                TangleText(
                    text = "Redeem a code",
                    style = typography.labelLarge,
                    color = AccentText.activeTabLabel,
                    modifier = Modifier.padding(horizontal = spacing.space2),
                )
            }
        }
        // Drawn after the Row, so it sits on top; matchParentSize takes the Box's size without
        // changing it, and clearAndSetSemantics hides the decorative card from accessibility
        // services.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clearAndSetSemantics {},
            contentAlignment = Alignment.CenterStart,
        ) {
            // Same start padding and width as the spacer, so the card is centred over the reserved
            // slot.
            Box(
                modifier = Modifier
                    .padding(start = spacing.space8)
                    .width(spacing.space32)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // requiredSize ignores the slot's constraints and lays the card out at full size,
                // centred on the slot and overflowing it, and graphicsLayer then scales it around
                // its centre; dividing the width by 0.6155914f makes the card taller than it is
                // wide.
                SauceBossCardSurface(
                    null,
                    pose = redemptionCardPose,
                    modifier = Modifier
                        .requiredSize(
                            width = cardSize,
                            height = cardSize / 0.6155914f,
                        )
                        .graphicsLayer {
                            // Shrinks the full-size card to the slot, then applies the hover zoom.
                            val scale = (cardSlotWidth / cardSize) * cardScale

                            // For example, if cardSize were 192dp, scale would be 48/192 = 0.25 at
                            // rest and 0.25 × 1.25 = 0.3125 when hovered, drawing the card 48dp or
                            // 60dp wide.
                            scaleX = scale
                            scaleY = scale
                        },
                )
            }
        }
    }
}


/**
 * The price and join button appear only for a non-null onJoin and the account line only for a
 * non-null accountName; with both null the column is empty.
 */
@Composable
private fun SupporterJoinActions(
    onJoin: (() -> Unit)?,
    joinPriceCents: Long?,
    joinPriceCurrencyCode: String?,
    accountName: String?,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        onJoin?.let { join ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space8),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The price row needs both the amount and the currency; if either is missing the
                // button is still shown, without a price.
                if (joinPriceCents != null && joinPriceCurrencyCode != null) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // alignByBaseline on each text lines up the three differently styled texts
                        // on a shared baseline.
                        Row(
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(spacing.space6),
                        ) {
                            TangleText(
                                text = "From",
                                style = typography.bodySmall,
                                color = PrimaryText.tone6,
                                modifier = Modifier.alignByBaseline(),
                            )
                            TangleText(
                                text = PriceFormatter.format(
                                    priceCents = joinPriceCents,
                                    currencyCode = joinPriceCurrencyCode,
                                ),
                                style = typography.labelSmall,
                                color = PrimaryText.tone1,
                                modifier = Modifier.alignByBaseline(),
                            )
                            TangleText(
                                text = "/month",
                                style = typography.bodySmall,
                                color = PrimaryText.tone6,
                                modifier = Modifier.alignByBaseline(),
                            )
                        }
                    }
                }
                // Fills the column width and calls the non-null callback captured by let.
                TangleButton(
                    label = "Become a supporter",
                    onClick = join,
                    size = com.velnoro.p3.ui.designsystem.components.TangleButtonSize.Medium,
                    appearance = com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance.Filled,
                    tone = com.velnoro.p3.ui.designsystem.components.TangleButtonTone.Brand,
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = null,
                    trailingIcon = null,
                )
            }
        }

        if (accountName != null) {
            TangleText(
                text = "Logged in as $accountName",
                style = typography.bodySmall,
                color = PrimaryText.tone4,
            )
        }
    }
}

/**
 * Wraps the join actions in SupporterPerksPanel, forwarding plan, onRetry, modifier and
 * containerColor; the trailing lambda supplies the panel's content.
 */
@Composable
private fun SupporterPanel(
    onJoin: (() -> Unit)?,
    plan: BillingPlan,
    onRetry: () -> Unit,
    accountName: String? = null,
    modifier: Modifier = Modifier,
    containerColor: Color = PrimarySurface.tone3,
) {
    SupporterPerksPanel(
        title = "What supporters get",
        plan = plan,
        onRetry = onRetry,
        modifier = modifier,
        containerColor = containerColor,
    ) {
        // offer is null for any plan other than OfferLoaded; the amount comes from
        // catalog.priceCents while the currency comes from the monthly price, and either can be
        // null.
        val offer = (plan as? BillingPlan.OfferLoaded)?.catalog
        val joinPriceCents = offer?.priceCents
        val joinPriceCurrencyCode = offer?.priceFor(ContributionInterval.MONTH)?.currencyCode
        // onJoin is dropped unless an offer loaded, so the join button never appears without a
        // catalog, even when a callback was supplied.
        SupporterJoinActions(
            onJoin = onJoin?.takeIf { offer != null },
            joinPriceCents = joinPriceCents,
            joinPriceCurrencyCode = joinPriceCurrencyCode,
            accountName = accountName,
        )
    }
}
