package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Optional count-label formatter supplied by the host. `null` → the caller keeps the model's own
 * count label unchanged.
 */
val LocalCountLabels: ProvidableCompositionLocal<CountLabelFormatter?> = staticCompositionLocalOf { null }

/**
 * Memoises the formatted list-row count label, falling back to [policyCountLabel] when no
 * formatter is provided.
 */
@Composable
fun rememberCompactSelectCountLabel(playlistId: String, policyCountLabel: String?): String? {
    // With no formatter provided, this returns before remember runs, so nothing is memoised and
    // the model label passes through.
    val formatter = LocalCountLabels.current ?: return policyCountLabel
    // Keyed on the formatter too, so supplying a different formatter rebuilds the derived state
    // instead of keeping the old label.
    val projected = remember(playlistId, policyCountLabel, formatter) {
        derivedStateOf { formatter.countLabel(playlistId, policyCountLabel) }
    }
    return projected.value
}
