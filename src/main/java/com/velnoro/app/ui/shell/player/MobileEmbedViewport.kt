package com.velnoro.app.ui.shell.player

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The shape of a service's embedded player in the phone player: a video fills the artwork, a card keeps its height. */
enum class MobileEmbedViewport(val height: Dp?) {
    Video(null),
    SpotifyCard(152.dp),
    TidalCard(120.dp),
    AppleMusicCard(175.dp),
}
