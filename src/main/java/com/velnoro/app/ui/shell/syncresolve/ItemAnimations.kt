package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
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
}

/** Design's reduce-motion flag, for the review rows that read it from here. */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean>
    get() = com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
