/*
 * Renders one section of the Sync-and-Resolve surface in one of two layouts, chosen by reading
 * LocalShellChrome. The wide layout builds its own rounded card: a header with the title and two
 * actions, a caption, and a body. The compact layout hands the same data to
 * SyncResolveCompactCard, which draws the segments as tiles and takes a content slot for the
 * buttons. In both layouts, a non-null emptyState replaces the confidence breakdown. The expanded
 * flag turns off motion in both layouts: the card's size change and the breakdown or tiles run
 * instantly.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Section card for the Sync-and-Resolve surface: a surface card carrying a
 * title row (title + ghost preview / auto-resolve actions) and a caption,
 * over a body that holds either a confidence breakdown plus a review action
 * (populated) or an empty-state message (empty). Compact shells render
 * [SyncResolveSectionCompact] instead.
 */
@Composable
fun SyncResolveSectionCard(
    title: String,
    subtitle: String,
    caption: String,
    ghostAction: SyncResolveSectionAction,
    label: String,
    autoResolveAction: SyncResolveSectionAction,
    segments: List<SyncResolveConfidenceSegment>,
    reviewAction: SyncResolveSectionAction,
    reviewLabel: String?,
    emptyState: SyncResolveEmptyState?,
    testTag: String,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    enabled: Boolean = false,
) {
    // Compact shells use the shared compact card; the subtitle becomes its
    // title and the caption its subtitle.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        // autoResolveAction is not forwarded, so the compact layout never shows the filled
        // auto-resolve button; only the review and ghost actions can appear there.
        SyncResolveSectionCompact(
            title = subtitle,
            subtitle = caption,
            ghostAction = ghostAction,
            label = label,
            segments = segments,
            reviewAction = reviewAction,
            reviewLabel = reviewLabel,
            emptyState = emptyState,
            testTag = testTag,
            expanded = expanded,
            enabled = enabled,
            modifier = modifier,
        )
        // Returning here keeps the wide Column below from also being emitted in compact shells,
        // which would draw the section twice.
        return
    }
    // Spacing and radii are read once from the design system so every inset in the wide card uses
    // the same tokens.
    val spacing = TangleDesignSystem.spacing
    val radii = TangleDesignSystem.radii
    // Width is clamped to 700–1024 dp whatever the incoming modifier allows. The clip comes before
    // background so the fill takes the rounded card shape. The size animation is attached last so
    // it measures the clipped, filled card.
    Column(
        modifier =
            modifier
                .widthIn(
                    min = 700.dp,
                    max = 1024.dp,
                )
                .clip(RoundedCornerShape(radii.card))
                .background(DesignColors.ContrastPrimary.tone3)
                .animateContentSizeUnless(expanded),
    ) {
        // Title on the left, ghost preview + auto-resolve actions on the right.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = spacing.space24,
                        top = spacing.space16,
                        end = spacing.space24,
                    ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title whatever width is left after the action row is measured,
            // so the two buttons stay pinned to the right edge.
            TangleText(
                text = title,
                style = TangleDesignSystem.typography.labelSmall,
                modifier = Modifier.weight(1f).padding(end = spacing.space8),
            )
            // The ghost and auto-resolve buttons sit 8 dp apart, top-aligned inside the header
            // row, which itself centres vertically.
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                verticalAlignment = Alignment.Top,
            ) {
                SectionGhostButton(ghostAction)
                SectionAutoResolveButton(autoResolveAction)
            }
        }
        // The caption uses the same 24 dp start and end insets as the header row so their left
        // edges line up, with only 4 dp above it.
        TangleText(
            text = caption,
            style = TangleDesignSystem.typography.bodySmall,
            color = DesignColors.DarkTheme.TangleColors.tone4,
            modifier =
                Modifier.padding(
                    start = spacing.space24,
                    top = spacing.space4,
                    end = spacing.space24,
                ),
        )

        // Populated bodies render the confidence breakdown plus the review
        // action; empty bodies render only the empty-state copy.
        if (emptyState != null) {
            // When an empty state is given, segments, reviewAction and reviewLabel are all ignored
            // in the wide layout; only the empty copy is drawn, inset 24 dp on every side.
            SyncResolveSectionEmpty(
                emptyState = emptyState,
                modifier = Modifier.padding(spacing.space24),
            )
        } else {
            // The populated body stacks the breakdown and the review button 24 dp apart, both
            // start-aligned.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = spacing.space24,
                            vertical = spacing.space16,
                        ),
                verticalArrangement = Arrangement.spacedBy(spacing.space24),
                horizontalAlignment = Alignment.Start,
            ) {
                // instant receives expanded, the same flag that removes the card's
                // animateContentSize, so the breakdown and the card resize together without
                // motion.
                SyncResolveConfidenceBreakdown(segments = segments, instant = expanded)
                // Review sits under the breakdown at its natural width; in the compact layout it
                // is stretched instead.
                SectionReviewButton(
                    action = reviewAction,
                    label = reviewLabel,
                    expanded = expanded,
                )
            }
        }
    }
}

/**
 * Compact arm of [SyncResolveSectionCard]. The body shows the empty-state
 * message when present, then the review action (paired with the ghost
 * preview when [enabled]) or, failing that, a full-width button labelled
 * [label] that runs the ghost action.
 */
@Composable
private fun SyncResolveSectionCompact(
    title: String,
    subtitle: String,
    ghostAction: SyncResolveSectionAction,
    label: String,
    segments: List<SyncResolveConfidenceSegment>,
    reviewAction: SyncResolveSectionAction,
    reviewLabel: String?,
    emptyState: SyncResolveEmptyState?,
    testTag: String,
    expanded: Boolean,
    enabled: Boolean,
    modifier: Modifier,
) {
    // A review CTA exists if the action is enabled or a progress label is supplied. For example,
    // enabled=false with reviewLabel=null gives hasReview=false, which leads to the full-width
    // ghost fallback.
    val hasReview = reviewAction.enabled || reviewLabel != null
    // Tiles are cleared when an empty state is present, so no segment tiles appear beside the
    // no-matches message. testTag is applied to the compact card's modifier here.
    SyncResolveCompactCard(
        title = title,
        subtitle = subtitle,
        tiles = if (emptyState != null) emptyList() else segments,
        modifier = modifier.testTag(testTag),
        instant = expanded,
        content = {
            if (emptyState != null) {
                // This uses compactMessage rather than title/description, and it carries the same
                // test tag as the wide empty block so either layout can be located by one tag.
                // With an empty state present, every review branch below fails, so the fallback
                // ghost button is drawn under this message.
                TangleText(
                    text = emptyState.compactMessage,
                    style = TangleDesignSystem.typography.bodySmall,
                    color = DesignColors.DarkTheme.TangleColors.tone6,
                    modifier = Modifier.testTag("combine-lists-no-matches"),
                )
            }
            if (hasReview && emptyState == null && enabled) {
                // When enabled, review takes the remaining width and the ghost preview shares its
                // row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SectionReviewButton(
                        action = reviewAction,
                        label = reviewLabel,
                        expanded = expanded,
                        modifier = Modifier.weight(1f),
                    )
                    // The ghost action is copied with the compact label, so the paired button
                    // shows label instead of the action's own text.
                    SectionGhostButton(ghostAction.copy(label = label))
                }
            } else if (hasReview && emptyState == null) {
                // When the review CTA exists but enabled is false, review fills the width alone
                // and the ghost preview is not shown.
                SectionReviewButton(
                    action = reviewAction,
                    label = reviewLabel,
                    expanded = expanded,
                    modifier =
                        Modifier.fillMaxWidth(),
                )
            } else if (emptyState == null && hasReview) {
                // Already covered by the branch above; renders nothing.
            } else {
                // Fallback: the ghost action is the only CTA.
                TangleButton(
                    label = label,
                    onClick = ghostAction.onClick,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = AppIcons.instance.magnifyingGlass(),
                    trailingIcon = null,
                    enabled = ghostAction.enabled,
                    loading = ghostAction.loading,
                    modifier = Modifier.fillMaxWidth().testTag(ghostAction.testTag),
                )
            }
        },
    )
}

/**
 * Two-line empty copy for the wide body: a labelMedium title over a bodySmall description, 4 dp
 * apart. Padding comes from the caller's modifier, and the test tag is appended to it.
 */
@Composable
private fun SyncResolveSectionEmpty(
    emptyState: SyncResolveEmptyState,
    modifier: Modifier,
) {
    // The tag matches the compact message's tag, so lookups by that tag work in both layouts.
    Column(
        modifier = modifier.testTag("combine-lists-no-matches"),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = emptyState.title,
            style = TangleDesignSystem.typography.labelMedium,
            color = DesignColors.DarkTheme.TangleColors.tone1,
        )
        TangleText(
            text = emptyState.description,
            style = TangleDesignSystem.typography.bodySmall,
            color = DesignColors.DarkTheme.TangleColors.tone6,
        )
    }
}

/**
 * Ghost-appearance preview button with a magnifying-glass icon; label, click, enabled and loading
 * all come straight from the action, and its testTag identifies the button.
 */
@Composable
private fun SectionGhostButton(action: SyncResolveSectionAction) {
    TangleButton(
        label = action.label,
        onClick = action.onClick,
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Neutral,
        leadingIcon = AppIcons.instance.magnifyingGlass(),
        trailingIcon = null,
        enabled = action.enabled,
        loading = action.loading,
        modifier = Modifier.testTag(action.testTag),
    )
}

/**
 * Drawn only in the wide header, to the right of the ghost button.
 */
@Composable
private fun SectionAutoResolveButton(action: SyncResolveSectionAction) {
    // Hero action: brand-toned filled button with the magic-wand icon.
    TangleButton(
        label = action.label,
        onClick = action.onClick,
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Filled,
        tone = TangleButtonTone.Brand,
        leadingIcon = AppIcons.instance.magicWand(),
        trailingIcon = null,
        enabled = action.enabled,
        loading = action.loading,
        modifier = Modifier.testTag(action.testTag),
    )
}

/**
 * Review action of the section body. A non-null [label] replaces the
 * action's own label and switches to a progress icon without the trailing
 * caret.
 */
@Composable
private fun SectionReviewButton(
    action: SyncResolveSectionAction,
    label: String?,
    expanded: Boolean,
    modifier: Modifier = Modifier,
) {
    // A non-null label means progress text is shown. For example, a supplied label wins over
    // action.label, the leading icon becomes circleNotch, and the trailing caret is dropped. With
    // null, the action's label is shown with the list icon and a caretRight.
    val hasLabel = label != null
    val copy = label ?: action.label
    val icon =
        if (hasLabel) {
            AppIcons.instance.circleNotch()
        } else {
            AppIcons.instance.listMagnifyingGlass()
        }
    val trailing =
        if (hasLabel) {
            null
        } else {
            AppIcons.instance.caretRight()
        }
    // The caller's modifier receives the action's test tag, so the weight or fillMaxWidth passed
    // by the compact layout is kept.
    TangleButton(
        label = copy,
        onClick = action.onClick,
        size = TangleButtonSize.Small,
        appearance = TangleButtonAppearance.Tonal,
        tone = TangleButtonTone.Neutral,
        leadingIcon = icon,
        trailingIcon = trailing,
        enabled = action.enabled,
        modifier = modifier.testTag(action.testTag),
    )
}

/**
 * Attaches the content-size animation only while the card is not
 * [expanded].
 */
private fun Modifier.animateContentSizeUnless(expanded: Boolean): Modifier =
    if (expanded) {
        // When expanded, the receiver is returned unchanged, so size changes snap immediately
        // instead of animating.
        this
    } else {
        // When collapsed, size changes animate over 200 ms using the emphasized easing from
        // MotionTokens.
        animateContentSize(
            animationSpec =
                tween(
                    durationMillis = 200,
                    easing = MotionTokens.Easings.emphasizedEasing,
                ),
        )
    }
