/*
 * Keeps one shared composable lambda that draws an id as a remote-URL image, cropped to fill the
 * bounds of its modifier.
 */
package com.velnoro.p3.ui.shell.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.player.ui.components.RemoteOrFileImage

internal object SearchComposableSingletons {
    val compactHostLambda: @Composable (String, Modifier) -> Unit = { id, modifier ->
        RemoteOrFileImage(
            item = ImageItem.RemoteUrlItem(id),
            modifier = modifier,
            scale = ContentScale.Crop,
        )
    }
}
