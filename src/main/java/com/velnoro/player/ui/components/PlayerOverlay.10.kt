package com.velnoro.player.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.ShadowStyles
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.support.HoverModifiers
import com.velnoro.p3.ui.support.OutlineDrawing

/**
 * Defaults to false, so content outside any provider treats the overlay as hidden.
 */
private val LocalOverlayVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

private val BaseSpacing = 8.dp

@Composable
private fun ExternalPlayerOverlay(
    frameWidthDp: Dp,
    frameHeightDp: Dp,
    onClose: () -> Unit,
    onDismiss: (() -> Unit)?,
    closeRow: @Composable (RowScope.() -> Unit)? = null,
    alignedOverlay: @Composable () -> Unit,
    eqTint: Color
) {
    externalPlayerContainer(
        frameWidthDp = frameWidthDp,
        frameHeightDp = frameHeightDp,
        onClose = onClose,
        // Falls back to the default close row when a dismiss handler is present
        closeRow = closeRow ?: if (onDismiss != null) PlayerOverlaySingletons.overlayRowContent else null,
        alignedOverlay = alignedOverlay,
        eqTint = eqTint
    )
}

private fun InvokeAction(action: () -> Unit) = action()

private fun ShowOverlay(state: MutableState<Boolean>) { setFlag(state, true) }

private fun HideOverlay(state: MutableState<Boolean>) { setFlag(state, false) }

private fun InvokeCallback(callback: () -> Unit) = callback()

private fun UpdateWidthState(state: MutableState<Int>, size: IntSize) { setCount(state, size.width) }

private fun ReleaseItem(item: DevicePickerModel) = item.openPicker()

fun ReadWidth(state: MutableState<Int>) =
    getCount(state)

fun WriteLabel(state: MutableState<String?>, text: String?) { setText(state, text) }

fun FormatDuration(millis: Long) =
    formatTime(millis)

fun WriteOffset(state: MutableState<Dp>, offset: Dp) { setDistance(state, offset) }
