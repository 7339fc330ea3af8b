/*
 * Lays out a source's overview as a lists card and a status card, picking the arrangement from the
 * shell chrome held in a composition local. Compact chrome stacks the two cards in a full-width
 * column. Any other chrome places them side by side in a top-aligned row that splits the width
 * three to two.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals

@Composable
fun SourceOverviewRow(
    model: SourceOverviewRowModel,
    modifier: Modifier = Modifier,
) {
    // Compact chrome delegates to a separate layout instead of the side-by-side row.
    if (ShellChromeLocals.chromeLocal.current == ShellChrome.Compact) {
        sourceOverviewCompactColumn(
            model = model,
            modifier = modifier,
        )
    } else {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
            verticalAlignment = Alignment.Top,
        ) {
            // Weighted children share the width left after spacing, so lists gets 3/5 and status
            // gets 2/5: with 500dp free, that is 300dp and 200dp.
            SourceOverviewListsCard(
                state = model.lists,
                modifier = Modifier.weight(OVERVIEW_ROW_LISTS_WEIGHT),
            )
            SourceOverviewStatusCard(
                status = model.status,
                modifier = Modifier.weight(OVERVIEW_ROW_STATUS_WEIGHT),
            )
        }
    }
}

/** The compact chrome's overview: the lists card above the status card. */
@Composable
private fun sourceOverviewCompactColumn(
    model: SourceOverviewRowModel,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
    ) {
        // The caller's modifier stays on the column and neither card is given a weight, unlike in
        // the row.
        SourceOverviewListsCard(state = model.lists)
        SourceOverviewStatusCard(status = model.status)
    }
}

private const val OVERVIEW_ROW_LISTS_WEIGHT = 3f

private const val OVERVIEW_ROW_STATUS_WEIGHT = 2f
