package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText

// Progress slider with elapsed and total time labels. While dragging, the labels follow the
// dragged position instead of the reported playback position.
@Composable
private fun MobilePlayerProgress(
    uiState: MobilePlayerUiState,
    progressMillis: Long,
    durationMillis: Long,
    onSeek: (Float) -> Unit,
) {
    // Null means no drag is in progress; a non-null value is the drag position as a 0..1 fraction
    // and overrides the reported playback position.
    val draggedProgress = remember { mutableStateOf<Float?>(null) }
    // Guards against division by zero when duration is unknown or zero. Example: 30000 of 120000
    // ms gives 0.25; reported progress past the duration is clamped to 1.
    val progressRatio = if (durationMillis > 0) {
        (progressMillis.toFloat() / durationMillis).coerceIn(0f, 1f)
    } else {
        0f
    }
    val sliderValue = readFloatState(draggedProgress) ?: progressRatio

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.itemSpacing()),
    ) {
        // Seeking stays disabled while duration is zero, since a fraction cannot be turned into a
        // position then.
        MobilePlayerSeekBar(
            value = sliderValue,
            enabled = uiState.canSeek() && durationMillis > 0,
            onValueChange = { value -> updateSliderValue(onSeek, draggedProgress, value) },
            onValueChangeFinished = { resetState(draggedProgress) },
        )

        val dragProgress = readFloatState(draggedProgress)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // While dragging, elapsed time is derived from the fraction, e.g. 0.5 of 120000 ms
            // shows 60000 ms.
            TangleText(
                text = formatTime(dragProgress?.let { (it * durationMillis).toLong() } ?: progressMillis),
                style = TangleDesignSystem.typography.caption(),
                color = Palettes.NeutralScale.BrandPalette.subdued(),
            )
            TangleText(
                text = formatTime(durationMillis),
                style = TangleDesignSystem.typography.caption(),
                color = Palettes.NeutralScale.BrandPalette.subdued(),
            )
        }
    }
}
