/*
 * Draws the duplicate-resolution analysis header: a title and description block beside or above a
 * confidence indicator, closed by a full-width divider. The shell chrome composition local picks
 * the layout. The appearance argument separately picks the text sizes, so compact chrome can still
 * use the wide styles. The confidence appearance is mapped to a confidence group, and that group
 * supplies colors, a label and supporting text only in the compact branch.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

@Composable
fun ResolveDuplicatesAnalysisHeader(
    title: String,
    description: String,
    appearance: ResolveDuplicatesAnalysisHeaderAppearance,
    confidenceAppearance: ResolveDuplicatesConfidenceAppearance,
    count: Int,
    modifier: Modifier = Modifier,
) {
    val typeScale = TangleDesignSystem.typography
    val spacing = TangleDesignSystem.spacing
    // This value comes from a composition local, so a change in shell chrome recomposes the header
    // and switches between the stacked layout and the side-by-side layout.
    val isCompact = ShellChromeLocals.chromeLocal.current == ShellChrome.Compact
    // Only the Wide appearance gets the larger styles; every other appearance falls back to the
    // medium title and the small description.
    val titleStyle = if (appearance == ResolveDuplicatesAnalysisHeaderAppearance.Wide) typeScale.uiLgSemiBold else typeScale.uiMdSemiBold
    val descriptionStyle = if (appearance == ResolveDuplicatesAnalysisHeaderAppearance.Wide) typeScale.uiMdRegular else typeScale.uiSmRegular
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Compact chrome stacks the body above the confidence level, with space16 padding on all
        // sides and space12 between them. Other chrome uses a row with space24 padding on the
        // start, top and end edges.
        if (isCompact) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(spacing.space16),
                verticalArrangement = Arrangement.spacedBy(spacing.space12),
                horizontalAlignment = Alignment.Start,
            ) {
                ResolveDuplicatesAnalysisHeaderBody(
                    spacing = spacing, title = title,
                    titleStyle = titleStyle, description = description,
                    descriptionStyle = descriptionStyle,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The badge text color becomes the emphasis color and the dot color becomes the
                // counted color; the count is passed on as the percentage.
                val colors = confidenceStyle(confidenceAppearance.toConfidenceGroup())
                ResolveDuplicatesConfidenceLevel(
                    appearance = confidenceAppearance,
                    percentage = count,
                    modifier = Modifier.fillMaxWidth(),
                    label = segmentTitle(confidenceAppearance.toConfidenceGroup()),
                    supportingText = segmentDescription(confidenceAppearance.toConfidenceGroup()),
                    emphasisColor = colors.badgeText,
                    countedColor = colors.dot,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = spacing.space24, top = spacing.space24, end = spacing.space24, bottom = spacing.space16),
                horizontalArrangement = Arrangement.spacedBy(spacing.space16),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f gives the text all the width left after the confidence indicator takes
                // its own size. Unlike the compact branch, that indicator gets only the appearance
                // and the percentage.
                ResolveDuplicatesAnalysisHeaderBody(
                    spacing = spacing, title = title,
                    titleStyle = titleStyle, description = description,
                    descriptionStyle = descriptionStyle,
                    modifier = Modifier.weight(1f),
                )
                ResolveDuplicatesConfidenceLevel(appearance = confidenceAppearance, percentage = count)
            }
        }
        // Divider line whose height is the stroke width
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(DesignColors.AccentTheme.AccentPrimary.tone3)
                .padding(top = TangleDesignSystem.strokes.hairline),
        )
    }
}

@Composable
private fun ResolveDuplicatesAnalysisHeaderBody(
    spacing: SpacingScale, title: String, titleStyle: TextStyle,
    description: String, descriptionStyle: TextStyle, modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing.space0), horizontalAlignment = Alignment.Start) {
        // The test tag lets UI tests find the title node.
        TangleText(text = title, modifier = Modifier.testTag("resolve-duplicates-analysis-title"), style = titleStyle, color = DesignColors.DarkTheme.DarkPrimary.tone1)
        TangleText(text = description, style = descriptionStyle, color = DesignColors.DarkTheme.DarkPrimary.tone8)
    }
}

/**
 * Maps each appearance to the group of the same name. This when expression has no else branch, so
 * adding an appearance without a matching case here stops compilation.
 */
private fun ResolveDuplicatesConfidenceAppearance.toConfidenceGroup(): ResolveDuplicatesConfidenceGroup = when (this) {
    ResolveDuplicatesConfidenceAppearance.High -> ResolveDuplicatesConfidenceGroup.High
    ResolveDuplicatesConfidenceAppearance.Medium -> ResolveDuplicatesConfidenceGroup.Medium
    ResolveDuplicatesConfidenceAppearance.Low -> ResolveDuplicatesConfidenceGroup.Low
}
