/*
 * Draws the design-system tooltip as a rounded, shadowed, bordered box around a line of text, and
 * offers a popup that places caller content near an anchor. TangleTooltip and TangleTooltipText
 * pass their text into the private TangleTooltipSurface, which sets the look and the width cap.
 * TangleTooltipPopup hands its content to a Popup positioned by AnchoredPopupPositionProvider and
 * leaves closing to the caller.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.AccentTheme.AccentPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * The defaults show one unwrapped line and clip any overflow without an ellipsis, so long text is
 * cut off at maxWidth. Raise maxLines and set softWrap to let the text wrap instead.
 */
@Composable
fun TangleTooltip(
    text: String
    ,
    modifier: Modifier = Modifier
    ,
    maxWidth: Dp = SizeTokens.tooltipMaxWidth
    ,
    maxLines: Int = 1
    ,
    softWrap: Boolean = false
) {
    TangleTooltipSurface(
        modifier = modifier,
        maxWidth = maxWidth
    ) {
        TangleText(
            text = text,
            style = TangleDesignSystem.typography.bodyMd,
            color = DarkPrimary.tone1,
            maxLines = maxLines,
            softWrap = softWrap,
            overflow = TextOverflow.Clip
        )
    }
}

@Composable
private fun TangleTooltipSurface(
    modifier: Modifier
    ,
    maxWidth: Dp
    ,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
    // The modifier order matters. The shadow comes before clip and uses clip = false, so it falls
    // outside the rounded shape. Clip comes before background, so the fill keeps the corners.
    // Padding comes last, so only the content is inset inside the border.
    Box(
        modifier = modifier
            .widthIn(max = maxWidth)
            .shadow(elevation = 16.dp, shape = shape, clip = false)
            .clip(shape)
            .background(AccentPrimary.tone2)
            .border(
                TangleDesignSystem.strokes.base,
                ContrastPrimary.tone7,
                shape
            )
            .padding(horizontal = TangleDesignSystem.spacing.medium, vertical = TangleDesignSystem.spacing.small)
    ) {
        content()
    }
}

/** [TangleTooltip] under the name another caller uses. */
@Composable
fun TangleTooltipText(text: String, modifier: Modifier = Modifier) = TangleTooltip(text = text, modifier = modifier)

/**
 * A tooltip held open below its anchor, as a long press shows it, until [onDismissRequest] (a tap
 * outside it) closes it.
 */
@Composable
fun TangleTooltipPopup(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    // 4 dp below the anchor, as TangleTooltipArea places its tooltips.
    val gapPx = with(LocalDensity.current) { 4.dp.roundToPx() }
    // Keying remember on gapPx rebuilds the position provider when a density change alters the
    // pixel gap, and reuses it across other recompositions.
    Popup(
        popupPositionProvider = remember(gapPx) { AnchoredPopupPositionProvider(gapPx) },
        onDismissRequest = onDismissRequest,
        content = content,
    )
}
