/*
 * Holds one shared composable lambda that draws nothing when invoked.
 */
package com.velnoro.app.ui.shell.inbox

import androidx.compose.runtime.Composable

internal object ComposableSingletonsInboxDetails {
  val `lambda-1`: @Composable () -> Unit = {}
}
