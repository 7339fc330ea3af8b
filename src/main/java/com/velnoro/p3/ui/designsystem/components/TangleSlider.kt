package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import kotlin.math.roundToInt

/** A labelled point on a [TangleSlider]'s track; the optional note shows under its label. */
data class TangleSliderMark(
    val value: Int,
    val label: String,
    val description: String? = null,
    val detail: String? = null,
)

/**
 * A slider over whole numbers in [range] (or [valueRange]), stepping by one. The [label] and the
 * formatted value head it, and each mark's label sits under its point on the track.
 */
@Composable
fun TangleSlider(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    range: IntRange = 0..100,
    label: String? = null,
    marks: List<TangleSliderMark> = emptyList(),
    valueFormatter: ((Int) -> String)? = null,
    enabled: Boolean = true,
    valueRange: IntRange? = null,
    contentDescription: String? = null,
    formatValue: ((Int) -> String)? = null,
) {
    val bounds = valueRange ?: range
    val format = valueFormatter ?: formatValue ?: { it.toString() }
    val typography = TangleDesignSystem.typography
    val span = (bounds.last - bounds.first).coerceAtLeast(1)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4)) {
        if (label != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TangleText(text = label, style = typography.label, color = DesignColors.Text.Neutral.primary)
                TangleText(text = format(value), style = typography.label, color = DesignColors.Text.Neutral.secondary)
            }
        }
        Slider(
            value = value.coerceIn(bounds.first, bounds.last).toFloat(),
            onValueChange = { onValueChange(it.roundToInt()) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { (contentDescription ?: label)?.let { this.contentDescription = it } },
            enabled = enabled,
            valueRange = bounds.first.toFloat()..bounds.last.toFloat(),
            steps = (span - 1).coerceAtLeast(0),
            colors = SliderDefaults.colors(
                thumbColor = DesignColors.ContrastTheme.ContrastSecondary.tone4,
                activeTrackColor = DesignColors.ContrastTheme.ContrastSecondary.tone4,
                inactiveTrackColor = DesignColors.ContrastTheme.ContrastPrimary.tone5,
                activeTickColor = DesignColors.ContrastTheme.ContrastSecondary.tone8,
                inactiveTickColor = DesignColors.ContrastTheme.ContrastPrimary.tone7,
            ),
        )
        if (marks.isNotEmpty()) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                marks.forEach { mark ->
                    val fraction = (mark.value - bounds.first).toFloat() / span
                    Column(Modifier.offset(x = (maxWidth - 48.dp) * fraction)) {
                        TangleText(text = mark.label, style = typography.caption, color = DesignColors.Text.Neutral.secondary)
                        (mark.detail ?: mark.description)?.let {
                            TangleText(text = it, style = typography.caption, color = DesignColors.Text.Neutral.muted)
                        }
                    }
                }
            }
        }
    }
}
