package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

// The divider that separates the main search area, and the empty-state and
// no-results panels shown in the results column of the search overlay.

@Composable
private fun SearchEverywhereMainDivider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(TangleDesignSystem.strokes.hairline())
                .background(DesignColors.AccentTheme.AccentPrimary.instance.tone3)
                .testTag("search-everywhere-main-divider"),
    )
}

@Composable
private fun ColumnScope.SearchEverywhereEmptyState() {
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.padding(top = TangleDesignSystem.spacing.large()),
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TangleIcon(
                imageVector = AppIcons.instance.globe,
                contentDescription = null,
                modifier = Modifier.size(TangleDesignSystem.spacing.huge()),
                tint = DesignColors.LightTheme.LightSecondary.instance.tone2,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.tiny()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TangleText(
                    text = "Find music beyond your library",
                    style = TangleDesignSystem.typography.title(),
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone1,
                )
                TangleText(
                    text = "Search across music apps and bring tracks to Tangle.",
                    style = TangleDesignSystem.typography.body(),
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.SearchEverywhereNoResults() {
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TangleText(
            text = "No results.",
            modifier =
                Modifier.padding(
                    horizontal = TangleDesignSystem.spacing.large(),
                    vertical = TangleDesignSystem.spacing.medium(),
                ),
            style = TangleDesignSystem.typography.caption(),
            color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
        )
    }
}
