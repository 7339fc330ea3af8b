/*
 * Draws a rounded card with a heading, an optional subtitle, a row of equal-width count tiles, an
 * optional footer and then the caller's content, all stacked in one column. Each tile shows a
 * coloured dot, an animated count and a label taken from one SyncResolveConfidenceSegment. The
 * instant flag is passed from the card to every tile and picks between an eased count animation
 * and an immediate jump. Counts below zero are shown as zero.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
fun SyncResolveCompactCard(
    title: String,
    tiles: List<SyncResolveConfidenceSegment>,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    footer: String? = null,
    instant: Boolean = false,
    content: @Composable () -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TangleDesignSystem.radii.large))
            .background(DesignColors.ContrastPrimary.tone3)
            .padding(spacing.space16),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
    ) {
        // The heading semantics let accessibility services treat the title as a section heading,
        // and the test tag lets UI tests find it.
        TangleText(
            text = title,
            style = typography.titleStyle,
            color = DesignColors.DarkPrimary.tone1,
            modifier = Modifier
                .testTag("sync-resolve-compact-card:title")
                .semantics { heading() },
        )

        // When subtitle or footer is null, no text is emitted, so spacedBy adds no empty gap for
        // it.
        subtitle?.let {
            TangleText(
                text = it,
                style = typography.subtitleStyle,
                color = DesignColors.DarkPrimary.tone4,
            )
        }

        // An empty list skips the whole row, so no blank band or extra spacing appears.
        if (tiles.isNotEmpty()) {
            // IntrinsicSize.Min, combined with fillMaxHeight on each tile, makes every tile as
            // tall as the tallest one, for example when one label wraps to two lines.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives each tile an equal share of the width left after the 8-step
                // gaps, so three tiles each take one third.
                tiles.forEach { segment ->
                    SyncResolveCompactTile(
                        segment = segment,
                        instant = instant,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        }

        footer?.let {
            TangleText(
                text = it,
                style = typography.bodyStyle,
                color = DesignColors.DarkPrimary.tone6,
            )
        }

        // Caller content comes after the footer and gets the same column spacing.
        content()
    }
}

@Composable
private fun SyncResolveCompactTile(
    segment: SyncResolveConfidenceSegment,
    instant: Boolean,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    // Active is read from the raw count, so zero and negative counts both get the dimmer text
    // tone.
    val active = segment.count > 0
    // The displayed count moves from its last shown value to the new target. A target of -3
    // becomes 0 before it is animated. The label is keyed on the segment label so that animation
    // tooling can tell the tiles apart.
    val count by animateIntAsState(
        targetValue = segment.count.coerceAtLeast(0),
        animationSpec = if (instant) {
            // snap sets the new count at once, with no in-between frames.
            snap()
        } else {
            tween(
                durationMillis = 300,
                easing = MotionTokens.Easings.emphasizedEasing,
            )
        },
        label = "compact-count-${segment.label}",
    )

    // mergeDescendants makes screen readers announce the count and the label of a tile together as
    // one element.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .background(DesignColors.ContrastPrimary.tone5)
            .padding(spacing.space12)
            .testTag("sync-resolve-compact-card:tile")
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(SizeTokens.DividerSizes.size12)
                    .clip(CircleShape)
                    .background(segment.color),
            )
            TangleText(
                text = count.toString(),
                style = typography.labelStyle,
                color = if (active) {
                    DesignColors.DarkPrimary.tone1
                } else {
                    DesignColors.DarkPrimary.tone8
                },
            )
        }

        TangleText(
            text = segment.label,
            style = typography.bodyStyle,
            color = DesignColors.DarkPrimary.tone4,
        )
    }
}
