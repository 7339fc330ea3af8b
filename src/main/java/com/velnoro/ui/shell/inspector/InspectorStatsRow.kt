/*
 * Lays out a full-width row of label/value statistics for the inspector, one column per entry in
 * the given list. Every column gets equal weight, so the row's width is split evenly however many
 * stats are passed. Each label is drawn small and muted above its value, which is drawn large and
 * bold.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun InspectorStatsRow(
    stats: List<InspectorStat>,
    modifier: Modifier = Modifier,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.space24, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f on every column divides the width equally, so three stats each get a third
        // after the space12 gaps. An empty list still draws a full-width row with horizontal
        // padding but no content.
        stats.forEach { stat ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(spacing.space4),
                horizontalAlignment = Alignment.Start,
            ) {
                // The label uses tone6 and the value below it uses tone1 from the same dark
                // palette, which sets the two lines apart by shade as well as by size.
                TangleText(
                    text = stat.label,
                    modifier = Modifier.fillMaxWidth(),
                    style = typography.uiSmRegular,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                )
                TangleText(
                    text = stat.value,
                    modifier = Modifier.fillMaxWidth(),
                    style = typography.uiLgBold,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                )
            }
        }
    }
}
