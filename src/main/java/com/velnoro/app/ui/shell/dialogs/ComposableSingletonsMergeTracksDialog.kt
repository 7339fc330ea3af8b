/*
 * Holds one stored composable lambda that draws an empty Box shaped only by the caller's modifier.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsMergeTracksDialog {
  val emptyBox: @Composable (Modifier) -> Unit = { modifier ->
    Box(modifier = modifier)

  }
}
