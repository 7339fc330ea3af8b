/*
 * Shows a fixed-width column of captioned TangleSlider variants over the range 3..20. Three of the
 * sliders read and write one remembered integer, so dragging any of them moves the other two and
 * updates the first caption. The disabled slider is fixed at 5 and ignores changes.
 */
package com.velnoro.app.ui.shell.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleSlider
import com.velnoro.p3.ui.designsystem.components.TangleSliderMark
import com.velnoro.p3.ui.designsystem.components.TangleText

@Composable
fun SliderGallery() {
    // Starts at 5, which lies inside every slider's 3..20 range and matches the mark described as
    // Recommended.
    var selectedValue by remember { mutableStateOf(5) }
    // Rebuilt on each recomposition; only the value 5 gets a description. For example, 10 becomes
    // label "€10" with a null description.
    val marks = listOf(3, 5, 10, 20).map { value ->
        TangleSliderMark(
            value = value,
            label = "€$value",
            description = if (value == 5) "Recommended" else null,
        )
    }

    Column(
        modifier = Modifier.width(360.dp),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reads the shared state, so this caption follows whichever enabled slider changed last.
        TangleText("Integer steps · €$selectedValue")
        TangleSlider(
            value = selectedValue,
            onValueChange = { selectedValue = it },
            range = 3..20,
            label = "Support amount",
            marks = marks,
            valueFormatter = { "€$it" },
        )

        TangleText("Without marks")
        TangleSlider(
            value = selectedValue,
            onValueChange = { selectedValue = it },
            range = 3..20,
            label = "Value",
        )

        TangleText("Disabled")
        // The value is a constant and the callback is empty, so this slider stays at 5.
        TangleSlider(
            value = 5,
            onValueChange = {},
            range = 3..20,
            label = "Disabled support amount",
            marks = marks,
            enabled = false,
        )

        TangleText("Narrow layout")
        // Its own 240dp width is narrower than the column's 360dp.
        TangleSlider(
            value = selectedValue,
            onValueChange = { selectedValue = it },
            range = 3..20,
            label = "Narrow support amount",
            modifier = Modifier.width(240.dp),
            marks = marks,
        )
    }
}
