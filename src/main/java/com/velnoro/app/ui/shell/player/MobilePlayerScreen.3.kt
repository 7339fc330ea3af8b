package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter
import com.velnoro.p3.ui.designsystem.modifiers.InteractionModifiers
import com.velnoro.p3.ui.shell.compact.refresh.TangleMarkGlyph
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork

/**
 * Also used as the tint of the no-cover mark drawn on the brand backdrop.
 */
private val BackgroundColor = Color(0xFF2A3446)
/**
 * Also used as the play button diameter.
 */
private val ProgressBarHeight = 72.dp
/**
 * Also used as the blur radius of the artwork backdrop.
 */
private val IconSize = 18.dp

@Composable
private fun MobilePlayerArtwork(
    item: ImageItem?,
    artworkSize: Dp,
    sourceKind: SourceKind? = null,
    cornerRadius: Dp = TangleDesignSystem.radii.artwork(),
    iconSize: TangleIconSize = TangleIconSize.Icon32,
    blurred: Boolean = false,
) {
    // The cover is always a square of the parent-given artworkSize.
    Box(
        modifier = Modifier
            .size(artworkSize)
            .clip(RoundedCornerShape(cornerRadius))
            // The blurred backdrop gets the brand fill; everything else the
            // flat contrast surface.
            .background(if (blurred) DesignColors.Brand.BrandPurple.backdrop() else DesignColors.LightTheme.LightSurface.Contrast.primary())
            .testTag("ui-shell:shell:mobile-player:artwork"),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: the blurred-with-item case must be tested before the plain item
        // case, or a blurred request with a cover would fall through to the single cropped image.
        when {
            item != null && blurred -> {
                // Backdrop cover: a blurred, cropped copy fills the square and
                // is dimmed; a sharp copy on top is fitted inside the square,
                // centered, so nothing is cut off at any ratio.
                LibraryTrackArtwork(
                    item = item,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { applyPressScale(this) }
                        .blur(IconSize, BlurredEdgeTreatment.Rectangle)
                        .testTag("mobile-player:art-backdrop"),
                    contentScale = ContentScale.Crop,
                )
                // The 45% black scrim dims the blurred backdrop so the sharp fitted copy drawn
                // next stands out against it; it must sit between the two artwork layers.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
                LibraryTrackArtwork(
                    item = item,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // Without blur, a single copy cropped to fill the square; parts of non-square covers
            // are cut off.
            item != null -> LibraryTrackArtwork(
                item = item,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Reached only when item is null and blurred is set; the mark is sized at 12/35 of the
            // square, so a 70.dp artwork gives a 24.dp mark.
            blurred -> {
                // No cover: the Tangle mark on the brand-purple backdrop.
                TangleMarkGlyph(
                    0f,
                    modifier = Modifier
                        .size(artworkSize * (12f / 35f))
                        .testTag("mobile-player:no-art-mark"),
                    color = BackgroundColor,
                )
            }
            else -> TangleIcon(
                icon = AppIcons.musicNotes(),
                contentDescription = null,
                size = iconSize,
                tint = DesignColors.LightTheme.LightPrimary.DefaultSourceColor.icon(),
            )
        }
        // The badge is drawn last so it sits above every artwork branch, including the scrim.
        if (sourceKind != null) {
            MobilePlayerSourceBadge(sourceKind = sourceKind)
        }
    }
}

@Composable
private fun BoxScope.MobilePlayerSourceBadge(sourceKind: SourceKind) {
    // When no icon resource exists for this source kind, the badge is skipped entirely rather than
    // drawn empty.
    val iconRes = SourceIcons.sourceIcon(
        sourceKind = sourceKind,
        appearance = TangleSourceIconAppearance.Default,
    ) ?: return
    val iconPainter = rememberSourceIconPainter(iconRes = iconRes)
    // Used as the content description, so screen readers announce the source even though the badge
    // is drawn at half opacity.
    val label = "Streaming from ${SourceKindMapper.label(sourceKind)}"
    Image(
        painter = iconPainter,
        contentDescription = label,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(TangleDesignSystem.spacing.inset())
            .size(24.dp)
            .alpha(0.5f)
            .testTag("mobile-player:source-badge"),
        colorFilter = ColorFilter.tint(Color.White),
    )
}

@Composable
private fun MobilePlayerPlayButton(
    isPlaying: Boolean,
    enabled: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // The surround is fully custom: visuals in the modifier chain, click
    // handling from the shared clickable modifier.
    val surroundModifier = InteractionModifiers.tangleClickable(
        modifier = Modifier
            .size(ProgressBarHeight)
            .alpha(if (enabled) 1f else 0.40f)
            .clip(CircleShape)
            .background(DesignColors.Brand.BrandPurple.container()),
        enabled = enabled && !isLoading,
        role = Role.Button,
        onClick = onClick,
    ).testTag("mobile-player:play-pause")
    // The surround modifier already carries size, clip, background and click handling; the Box
    // only centers its content.
    Box(
        modifier = surroundModifier,
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the icon and clicks are disabled, but the surround
        // keeps full opacity unless enabled is false.
        if (isLoading) {
            tangleSpinner(
                size = TangleIconSize.Icon32,
                tint = DesignColors.Brand.BrandPurple.onContainer(),
            )
        } else {
            // The icon and its spoken label both follow isPlaying, so the button shows the action
            // a tap will take.
            TangleIcon(
                icon = if (isPlaying) AppIcons.pause() else AppIcons.play(),
                contentDescription = if (isPlaying) "Pause" else "Play",
                size = TangleIconSize.Icon32,
                tint = DesignColors.Brand.BrandPurple.onContainer(),
            )
        }
    }
}
