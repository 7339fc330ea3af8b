/*
 * Builds the compact onboarding top area in Compose. A step header places a top bar above a row of
 * progress segments whose colors animate. The top bar lays out an optional back control, an
 * optional one-line title and an optional trailing action, in that order. One platform value, read
 * once from LocalCompactPlatform and passed down, picks the style of the back control and the font
 * size of the title and action text. The trailing action takes its label, enabled and loading
 * flags, optional test tag and click handler from an OnboardingFooterButton.
 */
package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.app.ui.shell.compact.library.LibraryIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import com.velnoro.player.ui.shell.compact.CompactPlatform
import com.velnoro.player.ui.shell.compact.LocalCompactPlatform

/**
 * Compact onboarding header: a top bar followed by a row of step segments,
 * where every segment up to the active one is highlighted.
 */
@Composable
internal fun OnboardingCompactStepHeader(
    title: String,
    segments: Int,
    activeSegment: Int,
    backEnabled: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: OnboardingFooterButton? = null,
) {
    // The spacing tokens are read once and used for both the padding and the gaps of the segment
    // row.
    val spacing = TangleDesignSystem.spacing
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header always passes a non-null onBack, so the back control is always present here.
        // When backEnabled is false it is only dimmed and disabled.
        OnboardingCompactTopBar(
            title = title,
            backEnabled = backEnabled,
            onBack = onBack,
            trailing = trailing,
        )

        // The whole progress row gets the title as its content description, and the segment boxes
        // have none of their own.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = spacing.space16, end = spacing.space16, bottom = spacing.space8)
                .semantics { contentDescription = title },
            horizontalArrangement = Arrangement.spacedBy(spacing.space4),
            verticalAlignment = Alignment.Top,
        ) {
            // At least one segment is always shown.
            repeat(segments.coerceAtLeast(1)) { index ->
                val color by androidx.compose.animation.animateColorAsState(
                    targetValue = if (index <= activeSegment) {
                        // Any index up to and including activeSegment is highlighted. With
                        // segments = 4 and activeSegment = 1, indices 0 and 1 are primary and 2
                        // and 3 are neutral. A negative activeSegment leaves every segment
                        // neutral, and one of segments or more highlights all of them. Each index
                        // holds its own color animation, so a step change fades over 200 ms.
                        Palettes.PrimaryScale.primary
                    } else {
                        Palettes.NeutralScale.tone6
                    },
                    animationSpec = tween(200),
                    label = "onboarding-step-segment",
                )
                // weight(1f) splits the width left after the space4 gaps evenly, so each bar is as
                // wide as the others whatever the count.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp)
                        .background(
                            color = color,
                            shape = RoundedCornerShape(TangleDesignSystem.radii.pill),
                        ),
                )
            }
        }
    }
}

/**
 * Every parameter has a default, so this bar can be used on its own. With no arguments it draws
 * only an empty 48 dp row.
 */
@Composable
internal fun OnboardingCompactTopBar(
    modifier: Modifier = Modifier,
    title: String? = null,
    backEnabled: Boolean = true,
    onBack: (() -> Unit)? = null,
    trailing: OnboardingFooterButton? = null,
) {
    // The platform is read here once and handed to the back and trailing children as a parameter.
    val platform = LocalCompactPlatform.current

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(start = 8.dp, end = 4.dp)
            .testTag("onboarding-compact-top-bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This weighted group is measured after the unweighted trailing action, so the action
        // keeps its natural width and the title gets only what is left.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back control depends only on onBack being present. Passing backEnabled without a
            // callback shows nothing.
            if (onBack != null) {
                OnboardingTopBarBack(
                    platform = platform,
                    enabled = backEnabled,
                    onClick = onBack,
                )
            }
            // The title is 15 sp on Ios and 14 sp on every other platform, with a 20 sp line
            // height, and is limited to one line.
            if (title != null) {
                TangleText(
                    text = title,
                    style = TangleDesignSystem.typography.bodySmall.copy(
                        fontSize = if (platform == CompactPlatform.Ios) 15.sp else 14.sp,
                        lineHeight = 20.sp,
                    ),
                    color = Palettes.NeutralScale.tone1,
                    maxLines = 1,
                )
            }
        }

        // The trailing action sits at the far end because the weighted group before it takes up
        // all the remaining space.
        if (trailing != null) {
            OnboardingQuietTopAction(trailing = trailing, platform = platform)
        }
    }
}

@Composable
private fun OnboardingTopBarBack(
    platform: CompactPlatform,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // On Android the back control is a 48 dp circular icon-only target. On any other platform it
    // is a chevron plus a "Back" label, at least 44 dp tall.
    if (platform == CompactPlatform.Android) {
        val shape = CircleShape
        Box(
            modifier = Modifier
                .size(48.dp)
                .alpha(if (enabled) 1f else 0.4f)
                .clip(shape)
                .tangleIconClickable(
                    enabled = enabled,
                    onClick = onClick,
                )
                .semantics {
                    // The label sits on the container and the icon's description is null, so the
                    // back control is described once.
                    contentDescription = "Back"
                }
                .testTag("onboarding-compact-top-bar:back"),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                icon = LibraryIcons.arrowBackIcon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Palettes.NeutralScale.tone1,
            )
        }
    } else {
        val shape = RoundedCornerShape(TangleDesignSystem.radii.button)
        // The end padding comes after clickable in the modifier chain, so it falls inside the
        // tappable, clipped area.
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .alpha(if (enabled) 1f else 0.4f)
                .clip(shape)
                .tangleClickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(end = 8.dp)
                .semantics {
                    contentDescription = "Back"
                }
                .testTag("onboarding-compact-top-bar:back"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TangleIcon(
                icon = LibraryIcons.chevronBackIcon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Palettes.PrimaryScale.primary,
            )
            TangleText(
                text = "Back",
                style = TangleDesignSystem.typography.bodyLarge.copy(
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                ),
                color = Palettes.PrimaryScale.primary,
            )
        }
    }
}

@Composable
private fun OnboardingQuietTopAction(
    trailing: OnboardingFooterButton,
    platform: CompactPlatform,
) {
    val shape = RoundedCornerShape(TangleDesignSystem.radii.button)
    // Taps need enabled and not loading, but the alpha checks only enabled. An enabled action that
    // is loading stays fully opaque while ignoring taps. The test tag is added only when the
    // button supplies one.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .alpha(if (trailing.enabled) 1f else 0.4f)
            .clip(shape)
            .tangleClickable(
                enabled = trailing.enabled && !trailing.loading,
                role = Role.Button,
                onClick = trailing.onClick,
            )
            .padding(horizontal = 16.dp)
            .then(if (trailing.testTag != null) Modifier.testTag(trailing.testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, a 16 dp spinner replaces the label inside the same padded box, which is
        // at least 48 dp tall.
        if (trailing.loading) {
            tangleSpinner(
                size = TangleIconSize.Icon16,
                color = Palettes.NeutralScale.tone1,
            )
        } else {
            // Uses the same platform font rule as the title, with medium weight added.
            TangleText(
                text = trailing.label,
                style = TangleDesignSystem.typography.bodySmall.copy(
                    fontSize = if (platform == CompactPlatform.Ios) 15.sp else 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                ),
                color = Palettes.NeutralScale.tone1,
                maxLines = 1,
            )
        }
    }
}
