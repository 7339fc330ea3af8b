package com.velnoro.app.ui.shell.contextbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.TangleColors

@Composable
private fun TimeRangeFilterMenuBody(
    range: String,
    operator: FilterOperator,
    requester: FocusRequester,
    onChange: (String) -> Unit
) {
    val space = TangleDesignSystem.spacing
    // The parsed parts are only reset when the operator changes
    val parts = remember(operator) { range.splitTimeRange() }
    // Each field keeps its own state, keyed on the operator like the parsed parts, so typing does
    // not re-run the split. The first pair of the split is the lower bound and the second is the
    // upper bound.
    var fromMin by remember(operator) { mutableStateOf(parts.first.first) }
    var fromSec by remember(operator) { mutableStateOf(parts.first.second) }
    var toMin by remember(operator) { mutableStateOf(parts.second.first) }
    var toSec by remember(operator) { mutableStateOf(parts.second.second) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(space.space8),
        verticalArrangement = Arrangement.spacedBy(space.space8),
    ) {
        // From row: Min:Sec for left number
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(space.space8),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Only this input gets the requester, so focus lands on the "from" minutes when the
            // menu opens.
            TimePartInput(
                label = "Min",
                value = fromMin,
                placeholder = "2",
                onValueChange = { newMin ->
                    updateFirstField(fromMin, onChange, fromSec, toMin, toSec, newMin)
                },
                onClear = { clearFirstField(fromMin, onChange, fromSec, toMin, toSec) },
                modifier = Modifier.weight(1f),
                requester = requester,
            )
            // The placeholders together read as the example range 2:30 to 6:15.
            TimePartInput(
                label = "Sec",
                value = fromSec,
                placeholder = "30",
                onValueChange = { newSec ->
                    updateSecondField(fromSec, onChange, fromMin, toMin, toSec, newSec)
                },
                onClear = { clearSecondField(fromSec, onChange, fromMin, toMin, toSec) },
                modifier = Modifier.weight(1f),
            )
        }
        TangleText(
            text = "and",
            style = TangleDesignSystem.typography.caption,
            color = TangleColors.Dark.Text.darkPrimary,
        )
        // To row: Min:Sec for right number
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(space.space8),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The argument order differs from the "from" row. The edited field's old value comes
            // first, then the remaining three in from-min, from-sec, to-min, to-sec order.
            // Swapping them would write a value into the wrong bound.
            TimePartInput(
                label = "Min",
                value = toMin,
                placeholder = "6",
                onValueChange = { newMin ->
                    updateThirdField(toMin, onChange, fromMin, fromSec, toSec, newMin)
                },
                onClear = { clearThirdField(toMin, onChange, fromMin, fromSec, toSec) },
                modifier = Modifier.weight(1f),
            )
            // The clear and update helpers for this field leave the other three values as they
            // are.
            TimePartInput(
                label = "Sec",
                value = toSec,
                placeholder = "15",
                onValueChange = { newSec ->
                    updateFourthField(toSec, onChange, fromMin, fromSec, toMin, newSec)
                },
                onClear = { clearFourthField(toSec, onChange, fromMin, fromSec, toMin) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
