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
