/*
 * Builds the compact time filter input. CompactFieldPair places two caller-supplied fields in one
 * row with an optional word between them. TimeInputFilterMenuBody splits the property string into
 * two parts, keeps each in Compose state and shows one TimePartInput per part. Each edit or done
 * action passes both states and onValueSelected to a FilterMenu handler, so those handlers decide
 * what value is reported.
 */
package com.velnoro.p3.ui.shell.contextbar

import com.velnoro.p3.ui.shell.contextbar.ContextBarFilterForms.toHoursAndMinutes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.designsystem.DesignSystem
import com.velnoro.p3.ui.designsystem.components.DesignText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
internal fun CompactFieldPair(
    first: @Composable (Modifier) -> Unit,
    second: @Composable (Modifier) -> Unit,
    conjunction: String? = "and",
) {
    val spacing = DesignSystem.spacing
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Both fields get weight 1f, so they split equally whatever width remains after the
        // conjunction box and spacing.
        first(Modifier.weight(1f))
        // A null conjunction drops the middle box, leaving only space12 spacing between the
        // fields.
        if (conjunction != null) {
            // The fixed 48.dp box sits at the row's bottom, so the word is centered within that
            // height rather than within the taller field.
            Box(
                modifier = Modifier.height(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                DesignText(
                    text = conjunction,
                    style = DesignSystem.typography.textStyle,
                    color = DesignColors.DarkTheme.DarkPrimary.instance.tone6,
                )
            }
        }
        second(Modifier.weight(1f))
    }
}

@Composable
internal fun TimeInputFilterMenuBody(
    property: String,
    selectedOperator: FilterOperator,
    focusRequester: FocusRequester,
    onValueSelected: (String) -> Unit,
) {
    val spacing = DesignSystem.spacing
    // The split value and both part states are rebuilt only when the operator changes.
    val initialParts = remember(selectedOperator) { toHoursAndMinutes(property) }
    // The first part of the split seeds the field labeled "Min" and the second seeds "Sec". Typing
    // does not reset them because the key is unchanged.
    val minutesState = remember(selectedOperator) { mutableStateOf(initialParts.first) }
    val secondsState = remember(selectedOperator) { mutableStateOf(initialParts.second) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(spacing.space8),
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
        verticalAlignment = Alignment.Bottom,
    ) {
        FilterMenu.TimePartInput(
            label = "Min",
            value = minutesState.value,
            unit = "2",
            onValueChange = { FilterMenu.onMinutesTextChange(onValueSelected, minutesState, secondsState, it) },
            onDone = { FilterMenu.onMinutesCleared(onValueSelected, minutesState, secondsState) },
            modifier = Modifier.weight(1f),
            focusRequester = focusRequester,
        )

        FilterMenu.TimePartInput(
            label = "Sec",
            value = secondsState.value,
            unit = "30",
            onValueChange = { FilterMenu.onSecondsTextChange(onValueSelected, secondsState, minutesState, it) },
            onDone = { FilterMenu.onSecondsCleared(onValueSelected, secondsState, minutesState) },
            modifier = Modifier.weight(1f),
        )
    }
}
