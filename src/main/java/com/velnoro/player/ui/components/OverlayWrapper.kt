package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Track2

/**
 * Defaults to true, so without a provided value the overlay shows controls and fills its parent.
 */
private val LocalShowControls: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

private val smallOverlaySize = DpSize(width = 300.dp, height = 120.dp)
/**
 * Shares its width with the rest of the overlays and differs only in height.
 */
private val tallOverlaySize = DpSize(width = overlayWidth, height = 180.dp)


// ---------------------------------------------------------------------------
// Private helpers
// ---------------------------------------------------------------------------


/**
 * Wraps the overlay content. With controls shown and a known player position, the content is
 * placed at the real player; otherwise it sits bottom-end and reports its position when known.
 */
@Composable
private fun OverlayWrapper(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val showControls = LocalShowControls.current
    val position = floatingPlayerPosition()

    // Both conditions are needed: with controls hidden, or with no known position, the content
    // stays in the local bottom-end box instead of being copied to the real player.
    if (showControls && position != null) {
        playerCopyAtRealPlayer(position, content)
        return
    }

    // Fills the parent only while controls are shown; the content is anchored bottom-end.
    Box(
        modifier = modifier
            .then(if (showControls) Modifier.fillMaxSize() else Modifier)
            .padding(16.dp),
        contentAlignment = Alignment.BottomEnd,
    ) {
        Box(
            modifier = if (position != null) {
                // Position reporting is attached only when a position exists, so a null position
                // adds no layout callback.
                Modifier.onGloballyPositioned { reportScreenPosition(position, it) }
            } else {
                Modifier
            },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
            // The extra layer above the content is drawn only when controls are hidden, so it
            // never competes with the full-size controls layout.
            if (!showControls) {
                LocalAboveContent.current?.let { AboveFloatingPlayer(it) }
            }
        }
    }
}
