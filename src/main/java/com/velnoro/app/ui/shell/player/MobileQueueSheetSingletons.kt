/*
 * Holds one shared composable lambda that shows MobileQueueSkipSamplesTooltip.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Composable

internal object MobileQueueSheetSingletons {
    val Fn: @Composable () -> Unit = {
        MobileQueueSkipSamplesTooltip()
    }
}
