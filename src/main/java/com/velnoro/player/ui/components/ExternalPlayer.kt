package com.velnoro.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale

/**
 * One external (web) player on show. The floating player holds the one its overlay attached last,
 * and the player's content reaches it through [LocalExternalPlayerController].
 */
class ExternalPlayerController

val LocalExternalPlayerController = staticCompositionLocalOf<ExternalPlayerController?> { null }

/** The app a web player's track can be opened in, from the player's [source]. */
data class ExternalAppTarget(val source: String)

/** What is playing in an external player: title and artists, and the position when known. */
@Composable
fun ExternalPlayerTrackInfo(track: Track2, positionMs: Long, controller: ExternalPlayerController) {
    Column(
        modifier = Modifier.background(Color.Black).padding(SpacingScale.space8),
        verticalArrangement = Arrangement.spacedBy(SpacingScale.space2),
    ) {
        Text(
            text = track.info.title.ifBlank { "Untitled" },
            color = Color.White,
            style = TangleDesignSystem.typography.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val artists = track.info.artists.joinToString(", ") { it.name }
        val position = if (positionMs > 0) formatTime(positionMs) else null
        listOfNotNull(artists.ifBlank { null }, position).joinToString(" \u00b7 ").takeIf { it.isNotEmpty() }?.let {
            Text(text = it, color = Color.White.copy(alpha = 0.75f), style = TangleDesignSystem.typography.caption, maxLines = 1)
        }
    }
}

/** The track's title on the player's colour while its web player loads, until the page is revealed. */
@Composable
internal fun ExternalPlayerLoadingCard(track: Track2, tint: Color, reveal: EmbeddedPlayerReveal?) {
    if (reveal?.revealed == true) return
    Box(Modifier.fillMaxSize().background(tint).padding(SpacingScale.space12), contentAlignment = Alignment.BottomStart) {
        Text(
            text = track.info.title.ifBlank { "Untitled" },
            color = Color.White,
            style = TangleDesignSystem.typography.title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun OpenInAppLabel(target: ExternalAppTarget) {
    Text(text = "Open in app", style = TangleDesignSystem.typography.label)
}

@Composable
fun OpenInAppButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text = "Open in app", style = TangleDesignSystem.typography.label)
    }
}

/**
 * Draws [content] in a popup at the floating player's corner, so it shows over an open dialog,
 * which covers the window's own layers.
 */
@Composable
fun AboveDialogHost(content: @Composable () -> Unit) {
    Popup(
        alignment = Alignment.BottomEnd,
        properties = PopupProperties(focusable = false, dismissOnClickOutside = false, clippingEnabled = false),
    ) {
        content()
    }
}
