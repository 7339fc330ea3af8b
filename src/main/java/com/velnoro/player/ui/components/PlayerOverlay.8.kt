package com.velnoro.player.ui.components

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.LocalSkinEnabled
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.support.clickableNoIndication

val LocalShowControls = staticCompositionLocalOf { true }

/**
 * Provides the Spotify connect bar actions. When set, the built-in device button is not shown.
 */
val LocalSpotifyActions =
        staticCompositionLocalOf<
                (@Composable (() -> Unit, @Composable (RowScope.() -> Unit)) -> Unit)?
        > { null }

private val ProgressBarSize = DpSize(overlayWidth, 180.dp)
private val ProgressBarHeight = ProgressBarSize.height
private val overlayPadding = 8.dp

/**
 * Entrance animation for the player overlay, applied through a graphics layer.
 */
@Composable
private fun Modifier.playerEntrance(): Modifier {
    val affectsSurface = LocalSkinEnabled.current
    val floatingPosition = floatingPlayerPosition()
    val unifiedActive = unifiedPlayerActive()
    // Computed once on first composition.
    val hasSavedPosition =
            remember { unifiedActive && (floatingPosition?.refCount ?: 0) > 0 }
    // Each acquire is paired with a release on dispose or when floatingPosition changes, keeping
    // refCount equal to the number of live holders.
    DisposableEffect(floatingPosition) {
        floatingPosition?.acquire()
        onDispose { floatingPosition?.release() }
    }
    // Starts fully shown when the local flag is set or a saved position exists,
    // otherwise animates from 0 to 1.
    val entrance =
            remember {
                androidx.compose.animation.core.Animatable(if (affectsSurface || hasSavedPosition) {
                    1f
                } else 0f)
            }
    // With a start value of 1f this call returns immediately; otherwise it runs once for the life
    // of this composition and is not restarted on recomposition.
    LaunchedEffect(Unit) {
        entrance.animateTo(1f, tween(durationMillis = 300, easing = MotionTokens.defaultEasing))
    }
    val offsetPx = with(LocalDensity.current) { overlayPadding.toPx() }
    return this.graphicsLayer {
        alpha = entrance.value
        // The overlay rises into place from overlayPadding below as the value goes 0 to 1; at 0.5
        // with 8.dp it sits 4.dp lower and half transparent.
        translationY = (1f - entrance.value) * offsetPx
    }
}

@Composable
private fun RowScope.SpotifyConnectBarActions(model: SpotifyConnectModel) {
    val uiState by model.state.collectAsState()
    // Nothing is drawn until the connection is reported, so the device button never appears while
    // disconnected.
    if (!uiState.isConnected) return
    // Externally provided actions replace the built-in device button.
    if (LocalSpotifyActions.current != null) return
    Box(
            modifier = Modifier.size(28.dp)
                    .clickableNoIndication { model.openDevicePicker() }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .testTag("ui-shell:shell:mobile-player:devices"),
            contentAlignment = Alignment.Center,
    ) {
        Icon(
                imageVector = AppIcons.Devices,
                contentDescription = "Play on another device",
                modifier = Modifier.size(16.dp),
                tint = Color.White,
        )
    }
}
