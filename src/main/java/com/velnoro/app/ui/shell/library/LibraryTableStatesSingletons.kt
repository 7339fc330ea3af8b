/*
 * Keeps one shared composable lambda that draws the placeholder track artwork image.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder

internal object LibraryTableStatesSingletons {
    /**
     * The caller's modifier sets size and placement, and the image is cropped to fill it. Its
     * content description is null, so accessibility services treat it as decorative.
     */
    val trackArtworkPlaceholder: @Composable (Modifier) -> Unit = { modifier ->
        Image(
            painter = painterResource(Res.drawable.track_artwork_placeholder),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}
