/*
 * Draws a track's artwork in merge and split dialogs, cropped to fill the modifier's bounds. A
 * null item shows a bundled placeholder drawable; any other item is drawn by LibraryTrackArtwork.
 */
package com.velnoro.app.ui.shell.dialogs

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.track_artwork_placeholder

@Composable
fun MergeSplitDialogTrackArtwork(
    item: ImageItem?,
    modifier: Modifier = Modifier,
) {
    // A null content description marks the placeholder as decorative, so accessibility services
    // skip it.
    if (item == null) {
        Image(
            painter = painterResource(Res.drawable.track_artwork_placeholder),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // Crop scaling here matches the placeholder branch.
        LibraryTrackArtwork(item, modifier, ContentScale.Crop, 96)
    }
}
