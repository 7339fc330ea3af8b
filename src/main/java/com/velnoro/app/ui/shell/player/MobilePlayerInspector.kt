package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.ui.designsystem.components.TangleListItem

/**
 * What the phone player shows under its controls for [track]: its artists (each searches the library) and
 * the lists that hold it (each opens in the Library). Nothing while no track plays.
 */
@Composable
fun MobilePlayerInspector(
    deps: TracksScreenDependencies,
    track: Track2?,
    onSearch: (String) -> Unit,
    onClose: () -> Unit,
    onOpen: (String) -> Unit,
    requests: Int,
) {
    track ?: return
    Column(Modifier.fillMaxWidth().testTag("mobile-player:inspector")) {
        track.info.artists.forEach { artist ->
            TangleListItem(title = artist.name, subtitle = "Artist", onClick = { onSearch(artist.name) })
        }
        track.info.albumTitle?.let { TangleListItem(title = it, subtitle = "Album", onClick = { onSearch(it) }) }
        track.tags.forEach { tag -> TangleListItem(title = tag.name, subtitle = "List", onClick = { onOpen(tag.name) }) }
    }
}
