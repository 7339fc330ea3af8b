package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.app.ui.shell.dialogs.MergeSplitDialogTrackArtwork
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

/**
 * Provides the reduce-motion flag down the sync_review Composable tree so every
 * [LazyItemScope]-scoped item can pick its animation without threading a parameter through the
 * whole tree. Defaults to `false` (animate).
 */
internal val reduceMotionLocal: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/** Returns the `Modifier.animateItem(...)` for a lazy list item: [placementSpec] slides the item
 * to its new slot, [fadeInSpec]/[fadeOutSpec] fade it in and out. Reduce-motion drops placement
 * and shortens the fade-in. */
internal object ItemAnimations {
    fun itemPlacementModifier(scope: LazyItemScope, reduceMotion: Boolean): Modifier = with(scope) {
    Modifier.animateItem(
        fadeInSpec = tween(
            durationMillis = if (reduceMotion) 80 else 200,
            easing = MotionTokens.Easings.emphasizedEasing,
        ),
        placementSpec = if (reduceMotion) null else tween(
            durationMillis = 200,
            easing = MotionTokens.Easings.emphasizedEasing,
        ),
        fadeOutSpec = tween(
            durationMillis = 80,
            easing = MotionTokens.Easings.emphasizedEasing,
        ),
    )
    }

    /** The side of a review row's artwork. */
    fun artworkSize(): Dp = 32.dp

    /** A review row's artwork from its [url], the placeholder when it has none. */
    @Composable
    fun TangleArtwork(url: String?, modifier: Modifier = Modifier) =
        MergeSplitDialogTrackArtwork(url?.let(ImageItem::RemoteUrlItem), modifier)

    /** The match a held track found on the service, as a line under its reason; null when none was found. */
    fun matchLabel(defaultTitle: String, title: String?, subtitle: String?): (@Composable () -> Unit)? =
        title?.let { { TangleText("Match: " + listOfNotNull(title.ifBlank { defaultTitle }, subtitle).joinToString(" \u2013 "), color = DesignColors.Text.Neutral.secondary) } }
}

/** Design's reduce-motion flag, for the review rows that read it from here. */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean>
    get() = com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
