/*
 * Draws a small badge that marks where a capture came from. The raw source string picks the look:
 * "instagram" and "x" get a tinted vector logo, and any other value gets a rounded pill showing
 * the first letter of its formatted label. The label from CaptureLabelFormatter is used as the
 * accessibility description in every case. When an onClick is passed, the badge becomes clickable
 * with no press indication and shows a hand cursor on hover.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Fill
import com.adamglin.phosphoricons.fill.InstagramLogo
import com.adamglin.phosphoricons.fill.XLogo
import com.velnoro.p3.domain.capture.CaptureLabelFormatter
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.TangleTypography
import java.util.Locale

object CaptureProviderIcons {
    /**
     * Only the two logo images use this size. The text badge gets its size from its padding and
     * text style instead.
     */
    private val iconSize = 22.dp

    /**
     * Formats the source, keeps its first character and uppercases it with Locale.ROOT, so the
     * result does not depend on the device language. For example, a formatted label "Camera" gives
     * "C". An empty label gives an empty initial.
     */
    fun initial(source: String): String = CaptureLabelFormatter
        .format(source)
        .take(1)
        .uppercase(Locale.ROOT)

    @Composable
    fun Badge(
        source: String,
        modifier: Modifier = Modifier,
        onClick: (() -> Unit)? = null
    ) {
        // Formatted once here and reused as the description on the Box and on each logo Image.
        val formattedSource = CaptureLabelFormatter.format(source)
        // Uses the same corner radius as TextBadge, so the clipped click area matches the pill's
        // corners.
        val shape = RoundedCornerShape(TangleDesignSystem.spacing.space4)
        // The caller's modifier comes first. Click and hover behaviour is added only when onClick
        // is non-null. Otherwise the plain Modifier leaves the chain unchanged.
        val semantics = modifier.then(
            if (onClick != null) {
                Modifier.clip(shape)
                    .clickableNoIndication(onClick)
                    .pointerHoverIcon(PointerIcon.Hand)
            } else {
                Modifier
            }
        )

        Box(
            modifier = semantics.semantics {
                contentDescription = formattedSource
            },
            contentAlignment = Alignment.TopStart
        ) {
            // Matches the unformatted source by exact, case-sensitive equality. So "Instagram" or
            // "X" falls through to the text badge.
            when (source) {
                "instagram" -> Image(
                    painter = rememberVectorPainter(PhosphorIcons.Fill.InstagramLogo),
                    contentDescription = formattedSource,
                    modifier = Modifier.size(iconSize),
                    colorFilter = ColorFilter.tint(DesignColors.DarkTheme.DarkPrimary.tone4),
                )

                "x" -> Image(
                    painter = rememberVectorPainter(PhosphorIcons.Fill.XLogo),
                    contentDescription = formattedSource,
                    modifier = Modifier.size(iconSize),
                    colorFilter = ColorFilter.tint(DesignColors.DarkTheme.DarkPrimary.tone4),
                )

                else -> TextBadge(initial = initial(source))
            }
        }
    }

    /**
     * Draws a pill with a contrast background and the initial in the same tone that tints the
     * logos.
     */
    @Composable
    private fun TextBadge(initial: String) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(TangleDesignSystem.spacing.space4))
                .background(DesignColors.ContrastTheme.ContrastPrimary.tone7)
                .padding(
                    horizontal = TangleDesignSystem.spacing.space6,
                    vertical = TangleDesignSystem.spacing.space2
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Limited to one line, so a longer initial cannot wrap and stretch the pill.
            TangleText(
                text = initial,
                style = TangleTypography.uiSmRegular,
                color = DesignColors.DarkTheme.DarkPrimary.tone4,
                maxLines = 1
            )
        }
    }
}
