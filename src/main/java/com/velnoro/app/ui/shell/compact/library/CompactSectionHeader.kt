package com.velnoro.app.ui.shell.compact.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleChip
import com.velnoro.p3.ui.designsystem.components.TangleText

/** A compact list's section title, with its action at the end (such as "See all") when [actionLabel] and [onActionClick] are given. */
@Composable
fun CompactSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onActionClick: (() -> Unit)? = null,
    actionTestTag: String? = null,
) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TangleText(title, Modifier.weight(1f), style = TangleDesignSystem.typography.uiMdSemiBold)
        if (actionLabel != null && onActionClick != null) {
            TangleText(
                actionLabel,
                Modifier.clickable(onClick = onActionClick).then(actionTestTag?.let { Modifier.testTag(it) } ?: Modifier),
                color = LibraryColors.brandBlue,
            )
        }
    }
}

/** A row of chips, one per option in [options], of which [selected] is picked; a chip picks its option. */
@Composable
fun <T> CompactFilterChips(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    testTag: (T) -> String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            TangleChip(label(option), option == selected, { onSelect(option) }, showClose = false, testTag = testTag(option))
        }
    }
}
