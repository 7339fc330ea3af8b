/*
 * Lays out up to three labelled evidence groups (matches, close matches and differences) and then
 * draws a thin full-width divider below them. The layout argument chooses between one row of
 * equal-width columns and a vertical stack. Each group is drawn by the private EvidenceGroup
 * helper, which puts a section label above a column holding the caller's slot content. The show
 * flags drop whole groups, and a slot lambda is only invoked when its group is shown.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Arranges the caller-supplied evidence groups side by side or stacked,
 * followed by a full-width divider.
 */
@Composable
fun AnalysisCardMatchingData(
    layout: AnalysisCardMatchingDataLayout,
    modifier: Modifier = Modifier,
    matches: @Composable ColumnScope.() -> Unit,
    closeMatches: @Composable ColumnScope.() -> Unit,
    differences: @Composable ColumnScope.() -> Unit,
    showMatches: Boolean = true,
    showCloseMatches: Boolean = true,
    showDifferences: Boolean = true,
) {
  val spacing = TangleDesignSystem.spacing

  Column(
      modifier = modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    when (layout) {
      // Every shown group gets weight 1f, so the row's width, less the padding and the space24
      // gaps, is split equally; with two groups shown each takes half, and with one shown it takes
      // all.
      AnalysisCardMatchingDataLayout.Horizontal ->
          Row(
              modifier =
                  Modifier
                      .fillMaxWidth()
                      .padding(horizontal = spacing.space24, vertical = spacing.space16),
              horizontalArrangement = Arrangement.spacedBy(spacing.space24),
              verticalAlignment = Alignment.Top,
          ) {
            // A hidden group emits nothing, so spacedBy leaves no gap for it; if all three are
            // hidden, the padded row stays empty.
            if (showMatches) {
              EvidenceGroup(
                  text = "Matches",
                  modifier = Modifier.weight(1f),
                  content = matches,
              )
            }
            if (showCloseMatches) {
              EvidenceGroup(
                  text = "Close matches",
                  modifier = Modifier.weight(1f),
                  content = closeMatches,
              )
            }
            if (showDifferences) {
              EvidenceGroup(
                  text = "Differences or unavailable",
                  modifier = Modifier.weight(1f),
                  content = differences,
              )
            }
          }

      // With no weights, each group takes only its content's height, and the groups are stacked
      // with space16 gaps.
      AnalysisCardMatchingDataLayout.Stacked ->
          Column(
              modifier =
                  Modifier
                      .fillMaxWidth()
                      .padding(horizontal = spacing.space24, vertical = spacing.space16),
              verticalArrangement = Arrangement.spacedBy(spacing.space16),
              horizontalAlignment = Alignment.Start,
          ) {
            if (showMatches) {
              EvidenceGroup(text = "Matches", content = matches)
            }
            if (showCloseMatches) {
              EvidenceGroup(text = "Close matches", content = closeMatches)
            }
            if (showDifferences) {
              EvidenceGroup(
                  text = "Differences or unavailable",
                  content = differences,
              )
            }
          }
    }

    // The box has no content, so its height is only the top padding of the divider stroke width;
    // background comes before padding, so the colour fills that padded area.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(DesignColors.AccentTheme.AccentPrimary.tone3)
                .padding(top = TangleDesignSystem.strokes.divider),
    )
  }
}

/**
 * Both layouts use this helper; the modifier carries the row weight in the horizontal case and is
 * left empty in the stacked one.
 */
@Composable
private fun EvidenceGroup(
    text: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
  val spacing = TangleDesignSystem.spacing

  Column(
      modifier = modifier,
      verticalArrangement = Arrangement.spacedBy(spacing.space8),
      horizontalAlignment = Alignment.Start,
  ) {
    TangleText(
        text = text,
        style = TangleDesignSystem.typography.sectionLabel,
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
    // Callers emit their items into this ColumnScope, so each item they add is separated by space8
    // and aligned to the start edge.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space8),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
  }
}
