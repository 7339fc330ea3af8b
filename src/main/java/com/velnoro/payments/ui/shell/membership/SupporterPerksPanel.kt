package com.velnoro.payments.ui.shell.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens.IconSizes
import com.velnoro.p3.ui.designsystem.tokens.color.icon.PrimaryIcon
import com.velnoro.p3.ui.designsystem.tokens.color.icon.SecondaryIcon
import com.velnoro.p3.ui.designsystem.tokens.color.surface.PrimarySurface
import com.velnoro.p3.ui.designsystem.tokens.color.surface.SecondarySurface
import com.velnoro.p3.ui.designsystem.tokens.color.text.PrimaryText
import com.velnoro.tangle.platform.billing.BillingPlan
import com.velnoro.tangle.platform.billing.Perk

@Composable
fun SupporterPerksPanel(
    title: String,
    plan: BillingPlan,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = PrimarySurface.tone3,
    footer: (@Composable () -> Unit)? = null,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    // OfferLoaded and OfferPending both carry a catalog and render perks. Any other plan shows
    // either the failure content or the loading text.
    val offer = when (plan) {
        is BillingPlan.OfferLoaded -> plan.catalog
        is BillingPlan.OfferPending -> plan.catalog
        else -> null
    }

    Column(
        modifier = modifier
            .background(
                containerColor,
                RoundedCornerShape(TangleDesignSystem.radii.large),
            )
            .padding(spacing.space24),
        verticalArrangement = Arrangement.spacedBy(spacing.space24),
    ) {
        TangleText(
            text = title,
            style = typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )

        // An empty currentPerks list renders no perk rows. The upcoming section is skipped
        // entirely when its list is empty, so no orphan "In the works" heading appears.
        if (offer != null) {
            offer.currentPerks.forEach { perk ->
                CurrentPerk(perk)
            }

            if (offer.upcomingPerks.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(spacing.space8),
                ) {
                    TangleText(
                        text = "In the works",
                        style = typography.bodyMedium,
                        color = PrimaryText.tone6,
                        modifier = Modifier.semantics { heading() },
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(spacing.space12),
                    ) {
                        offer.upcomingPerks.forEach { perk ->
                            UpcomingPerk(
                                icon = perk.iconKey.toSupporterIcon(),
                                label = perk.title,
                            )
                        }
                    }
                }
            }
        } else if (plan is BillingPlan.OfferFailed) {
            SupporterOfferFailedContent(
                onRetry = onRetry,
            )
        } else {
            // The polite live region lets screen readers announce the loading text without
            // interrupting. The test tag identifies this state in UI tests.
            TangleText(
                text = "Loading supporter details…",
                style = typography.bodySmall,
                color = PrimaryText.tone4,
                modifier = Modifier
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .testTag("supporter-offer-loading"),
            )
        }

        // The footer is drawn in every plan state, including loading and failure.
        footer?.invoke()
    }
}

@Composable
fun SupporterOfferFailedContent(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    Column(
        modifier = modifier.testTag("supporter-offer-failed"),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        // The heading and hint share one polite live region, so they are announced together when
        // the failure appears.
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.space4),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            TangleText(
                text = "Couldn’t load supporter details",
                style = typography.titleSmall,
            )
            TangleText(
                text = "Check your connection, then try again.",
                style = typography.bodySmall,
                color = PrimaryText.tone4,
            )
        }
        TangleButton(
            label = "Try again",
            onClick = onRetry,
            size = com.velnoro.p3.ui.designsystem.components.TangleButtonSize.Small,
            appearance = com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance.Tonal,
            tone = com.velnoro.p3.ui.designsystem.components.TangleButtonTone.Neutral,
            leadingIcon = null,
            trailingIcon = null,
        )
    }
}

@Composable
fun CurrentPerk(perk: Perk) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.Top,
    ) {
        PerkIconTile(
            icon = perk.iconKey.toSupporterIcon(),
            tileSize = 40.dp,
            background = SecondarySurface.tone5,
            iconTint = SecondaryIcon.activeBullet,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.space2),
        ) {
            TangleText(
                text = perk.title,
                style = typography.titleSmall,
                modifier = Modifier.semantics { heading() },
            )
            perk.subtitle?.let { subtitle ->
                TangleText(
                    text = subtitle,
                    style = typography.bodySmall,
                    color = PrimaryText.tone4,
                )
            }
        }
    }
}

@Composable
private fun UpcomingPerk(
    icon: ImageVector,
    label: String,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PerkIconTile(
            icon = icon,
            tileSize = 30.dp,
            background = PrimarySurface.tone5,
            iconTint = PrimaryIcon.tone4,
        )
        TangleText(
            text = label,
            style = typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun PerkIconTile(
    icon: ImageVector,
    tileSize: Dp,
    background: Color,
    iconTint: Color,
) {
    Box(
        modifier = Modifier
            .size(tileSize)
            .background(
                background,
                RoundedCornerShape(TangleDesignSystem.radii.large),
            ),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(
                if (tileSize >= 40.dp) {
                    IconSizes.size24
                } else {
                    IconSizes.size18
                },
            ),
            tint = iconTint,
        )
    }
}

/**
 * Unknown or unmapped icon keys fall back to the heart icon instead of failing.
 */
fun String.toSupporterIcon(): ImageVector = when (this) {
    "mobile_app" -> AppIcons.deviceMobile
    "early_features" -> AppIcons.flask
    "social_media_import" -> AppIcons.shareFat
    "cloud_library" -> AppIcons.cloud
    else -> AppIcons.heart
}
