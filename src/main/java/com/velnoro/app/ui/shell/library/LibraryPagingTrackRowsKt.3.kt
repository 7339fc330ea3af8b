package com.velnoro.app.ui.shell.library

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// Draws the content, then covers it with a rect of the given color at the state's alpha.
private fun drawFadedOverlay(color: Color, alpha: State<Float>, scope: ContentDrawScope) {
    // Content is drawn first so the rect lands on top of it; reversing the calls would hide the
    // overlay under the content.
    scope.drawContent()
    scope.drawRect(color = color.copy(alpha = readFloatState(alpha)))
}

/**
 * Reads the animatable's current value once per layer pass.
 */
private fun applyAnimatedAlpha(alpha: Animatable<Float, *>, gl: GraphicsLayerScope) {
    gl.alpha = alpha.value
}
