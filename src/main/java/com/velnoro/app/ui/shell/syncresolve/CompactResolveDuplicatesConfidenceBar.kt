/*
 * Builds a compact filter bar for resolving duplicates: a segmented control with an "All" segment
 * plus one segment per confidence group, and under it an explainer row. The caller supplies the
 * three group counts, and the "All" count is their sum. The caller also owns the selection: it
 * passes `selected` in and gets changes back through `onSelect`. The explainer text follows the
 * current selection. An auto-resolve button appears only when High is selected and has pairs.
 * Helper functions map a group to its label, description and colors, and a percent score to its
 * group.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleCountSegment
import com.velnoro.p3.ui.designsystem.components.TangleCountSegmentedControl
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Floor height for the explainer row, applied whether or not the auto-resolve button is present.
 */
private val BarMinHeight = 40.dp

/**
 * A null group means no filter and is labelled "All". Because the `when` is an expression it must
 * stay exhaustive, so a new enum group needs a branch here and in `segmentDescription`.
 */
internal fun segmentTitle(group: ResolveDuplicatesConfidenceGroup?): String =
    when (group) {
        null -> "All"
        ResolveDuplicatesConfidenceGroup.High -> "Likely"
        ResolveDuplicatesConfidenceGroup.Medium -> "Possible"
        ResolveDuplicatesConfidenceGroup.Low -> "Uncertain"
    }

/**
 * Explainer text shown under the control for the current selection; null gives the general
 * guidance.
 */
internal fun segmentDescription(group: ResolveDuplicatesConfidenceGroup?): String =
    when (group) {
        null -> "Most likely first. Tap a pair to compare and choose what to keep."
        ResolveDuplicatesConfidenceGroup.High -> "Same title, artist and length. Safe to merge in one go."
        ResolveDuplicatesConfidenceGroup.Medium -> "Similar, but check each pair before you merge."
        ResolveDuplicatesConfidenceGroup.Low -> "Often different tracks with similar names."
    }

// Maps a match score in percent to its confidence group.
internal fun groupForScore(scorePercent: Int): ResolveDuplicatesConfidenceGroup =
    when {
        // Thresholds are checked from the highest down, so the first match wins: 95 and 90 give
        // High, 89 and 70 give Medium, 69 gives Low. Out-of-range input is not rejected: 120 gives
        // High and -5 gives Low.
        scorePercent >= 90 -> ResolveDuplicatesConfidenceGroup.High
        scorePercent >= 70 -> ResolveDuplicatesConfidenceGroup.Medium
        else -> ResolveDuplicatesConfidenceGroup.Low
    }

/**
 * Colors for each group. Only `dot` is read in this file, by `countSegment`.
 */
internal fun confidenceStyle(group: ResolveDuplicatesConfidenceGroup): ResolveDuplicatesCompactGroupColors =
    when (group) {
        ResolveDuplicatesConfidenceGroup.High ->
            ResolveDuplicatesCompactGroupColors(
                dot = DesignColors.ContrastTheme.ContrastPrimary.tone8,
                badgeBackground = DesignColors.ContrastTheme.ContrastPrimary.tone1,
                badgeText = DesignColors.DarkTheme.DarkPrimary.tone3,
            )
        ResolveDuplicatesConfidenceGroup.Medium ->
            ResolveDuplicatesCompactGroupColors(
                dot = DesignColors.LightTheme.LightSecondary.tone1,
                badgeBackground = DesignColors.ContrastTheme.ContrastSecondary.tone1,
                badgeText = DesignColors.DarkTheme.DarkSecondary.tone2,
            )
        ResolveDuplicatesConfidenceGroup.Low ->
            ResolveDuplicatesCompactGroupColors(
                dot = DesignColors.LightTheme.LightBackground.tone1,
                badgeBackground = DesignColors.ContrastTheme.ContrastBackground.tone1,
                badgeText = DesignColors.DarkTheme.DarkTertiary.tone4,
            )
    }

/**
 * Holds no state of its own: the selection, the counts and the button's enabled and loading flags
 * all come from the caller.
 */
@Composable
fun CompactResolveDuplicatesConfidenceBar(
    highCount: Int,
    mediumCount: Int,
    lowCount: Int,
    selected: ResolveDuplicatesConfidenceGroup?,
    onSelect: (ResolveDuplicatesConfidenceGroup?) -> Unit,
    onAutoResolve: () -> Unit,
    modifier: Modifier = Modifier,
    autoResolveEnabled: Boolean = true,
    autoResolveLoading: Boolean = false,
) {
    // Spacing tokens read once here and used below for the row's padding and gap.
    val densityTokens = TangleDesignSystem.spacing
    // List order is the on-screen order: All, High, Medium, Low. The All count is a plain sum,
    // e.g. 3 + 5 + 2 = 10.
    val segments =
        listOf(
            TangleCountSegment<ResolveDuplicatesConfidenceGroup?>(
                value = null,
                label = segmentTitle(null),
                count = highCount + mediumCount + lowCount,
            ),
            countSegment(ResolveDuplicatesConfidenceGroup.High, highCount),
            countSegment(ResolveDuplicatesConfidenceGroup.Medium, mediumCount),
            countSegment(ResolveDuplicatesConfidenceGroup.Low, lowCount),
        )

    Column(
        modifier = modifier.fillMaxWidth().testTag("resolve-duplicates-compact-confidence-bar"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each segment's value is compared with `selected`, so a null selection highlights All. A
        // tap hands the segment's value straight to `onSelect`.
        TangleCountSegmentedControl(
            options = segments,
            selectedValue = selected,
            onValueChange = onSelect,
            testTagFor = ResolveDuplicatesCompactSegments::segmentFor,
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = densityTokens.space8, bottom = densityTokens.space4)
                    .defaultMinSize(minHeight = BarMinHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(densityTokens.space12),
        ) {
            // `weight(1f)` gives the text all width the button doesn't need, so the button keeps
            // its natural size at the row's end.
            TangleText(
                text = segmentDescription(selected),
                modifier = Modifier.weight(1f).testTag("resolve-duplicates-compact-explainer"),
                style = TangleDesignSystem.typography.bodySmall,
                color = DesignColors.DarkTheme.DarkTertiary.tone4,
            )
            // Both conditions are needed: with High selected but a count of 0, the button stays
            // hidden. The label carries the count, e.g. "Auto-resolve 4".
            if (selected == ResolveDuplicatesConfidenceGroup.High && highCount > 0) {
                TangleButton(
                    text = "Auto-resolve $highCount",
                    onClick = onAutoResolve,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Brand,
                    enabled = autoResolveEnabled,
                    loading = autoResolveLoading,
                    modifier = Modifier.testTag("resolve-duplicates-compact-auto-resolve"),
                )
            }
        }
    }
}

/**
 * Per-group segments get a dot color from `confidenceStyle`. The All segment above is built
 * without one.
 */
private fun countSegment(
    group: ResolveDuplicatesConfidenceGroup,
    count: Int,
): TangleCountSegment<ResolveDuplicatesConfidenceGroup?> =
    TangleCountSegment<ResolveDuplicatesConfidenceGroup?>(
        value = group,
        label = segmentTitle(group),
        count = count,
        dotColor = confidenceStyle(group).dot,
    )
