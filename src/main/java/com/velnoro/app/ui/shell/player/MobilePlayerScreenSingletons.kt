/*
 * Holds one shared composable lambda that renders nothing.
 */
package com.velnoro.app.ui.shell.player

import androidx.compose.runtime.Composable

internal object MobilePlayerScreenSingletons {
    val EmptyContent: @Composable () -> Unit = {}
}
