/*
 * Shows a store's icon as a composable at a given size. Bandcamp is drawn by the shared source
 * icon, and every other store is drawn from its own image resource. The string overload finds the
 * store by its enum constant name and hands off to the store overload.
 */
package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.velnoro.p3.domain.storedemo.DemoStore
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import org.jetbrains.compose.resources.painterResource
import lanvera.composeapp.generated.resources.Res
import lanvera.composeapp.generated.resources.demo_store_amazon_music
import lanvera.composeapp.generated.resources.demo_store_beatport
import lanvera.composeapp.generated.resources.demo_store_bleep
import lanvera.composeapp.generated.resources.demo_store_qobuz
import lanvera.composeapp.generated.resources.demo_store_volumo

/**
 * One glyph for a store. Bandcamp reuses the shared [TangleSourceIcon] in its
 * branded appearance; the other stores are drawn from their own image
 * resources, sized to [size] and clipped to rounded corners.
 */
@Composable
fun DemoStoreIcon(
    store: DemoStore,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Because the when is an expression, it must cover every DemoStore entry. Only the
    // image-backed stores produce a resource here.
    val drawable = when (store) {
        DemoStore.Bandcamp -> {
            TangleSourceIcon(
                kind = SourceKind.Bandcamp,
                modifier = modifier.size(size),
                appearance = TangleSourceIconAppearance.Branded,
            )
            // Leaves the composable early, so Bandcamp never reaches the Image call below and is
            // never clipped.
            return
        }

        DemoStore.Beatport -> Res.drawable.demo_store_beatport
        DemoStore.Bleep -> Res.drawable.demo_store_bleep
        DemoStore.Qobuz -> Res.drawable.demo_store_qobuz
        DemoStore.Volumo -> Res.drawable.demo_store_volumo
        DemoStore.AmazonMusic -> Res.drawable.demo_store_amazon_music
    }
    // The corner radius scales with the icon: a 40.dp icon gets 40 × 0.22 = 8.8.dp corners. A null
    // contentDescription marks the image as decorative for accessibility.
    Image(
        painter = painterResource(drawable),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.22f)),
    )
}

/** [DemoStoreIcon] from a store name; unknown names render nothing. */
@Composable
fun DemoStoreIcon(name: String, size: Dp, modifier: Modifier = Modifier) {
    // The match is exact and case-sensitive: "Qobuz" finds DemoStore.Qobuz, but "qobuz" finds
    // nothing, so nothing is drawn.
    DemoStore.entries.firstOrNull { it.name == name }?.let { store ->
        DemoStoreIcon(store, size, modifier)
    }
}
