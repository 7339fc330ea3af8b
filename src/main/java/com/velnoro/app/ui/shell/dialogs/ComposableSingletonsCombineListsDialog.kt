/*
 * Holds two composable lambdas as object properties, so every caller shares one instance of each
 * rather than building a new lambda per use.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.ui.designsystem.components.TangleTooltip
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder

object ComposableSingletonsCombineListsDialog {
  /**
   * The caller's modifier sets size and placement; the image has no content description and is
   * cropped to fill those bounds.
   */
  val artworkPlaceholder: @Composable (Modifier) -> Unit = { modifier ->
    Image(painter = painterResource(Res.drawable.track_artwork_placeholder),
        contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)

  }

  /**
   * Takes no parameters, so the tooltip text never varies.
   */
  val readOnlyLabel: @Composable () -> Unit = { TangleTooltip(text = "Read only") }
}
