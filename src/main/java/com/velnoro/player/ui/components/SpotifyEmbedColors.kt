/*
 * Connects the embed color loader to Compose. The loader and color state come through composition
 * locals, and one composable fetches a color per embed id while unifiedPlayerActive() is true.
 * Another composable animates that color, and buildBackgroundScript turns a color into
 * page-painting JavaScript.
 */
package com.velnoro.player.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion

/**
 * Captures the first three integers after --background-base in an rgb or rgba value, ignoring
 * alpha.
 */
private val backgroundRegex = Regex(
    """--background-base:\s*rgba?\(\s*(\d{1,3})\s*,\s*(\d{1,3})\s*,\s*(\d{1,3})"""
)

val localColorLoader = staticCompositionLocalOf<EmbedColorLoader?> { null }
val localEmbedColors = staticCompositionLocalOf<EmbedColorState?> { null }
val defaultBackground = Color(0xFF282828)

/**
 * Returns null when nothing matches. A captured 300 clamps to 255.
 */
fun parseBackgroundColor(html: String): Color? {
    val match = backgroundRegex.find(html) ?: return null
    val (r, g, b) = match.destructured
    return Color(r.toInt().coerceIn(0, 255), g.toInt().coerceIn(0, 255), b.toInt().coerceIn(0, 255))
}

@Composable
fun spotifyEmbedBackground(embedId: String): Color {
    val color = spotifyEmbedColor(embedId)
    return animateColorAsState(
        targetValue = color ?: Color.Black,
        animationSpec = tween(durationMillis = if (LocalReduceMotion.current) 0 else 300)
    ).value
}

@Composable
fun spotifyEmbedColor(embedId: String): Color? {
    val loader = localColorLoader.current
    val isUnifiedPlayerActive = unifiedPlayerActive()
    // Restarts whenever the id, activity flag or loader changes. The value stays null until the
    // fetch finishes, and also when inactive or when no loader is provided.
    return produceState<Color?>(initialValue = null, embedId, isUnifiedPlayerActive, loader) {
        value = if (isUnifiedPlayerActive) loader?.fetchColor(embedId) else null
    }.value
}

// JavaScript that paints the embed page's background with the given color.
fun buildBackgroundScript(color: Color): String {
    // Truncates rather than rounds, so a channel of 0.5 gives 127.
    val r = (color.red * 255).toInt()
    val g = (color.green * 255).toInt()
    val b = (color.blue * 255).toInt()
    val rgb = "rgb($r, $g, $b)"
    return """
    (function() {
      var c = '$rgb';
      document.documentElement.style.background = c;
      if (document.body) document.body.style.background = c;
      var host = document.getElementById('embed-iframe');
      if (host) host.style.background = c;
    })();
    """.trimIndent()
}
