package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * True where motion is to be reduced, so animations are skipped or shortened. Readers get false
 * when no provider sits above them in the tree. compositionLocalOf recomposes only the readers
 * when the provided value changes.
 */
val prefersReducedMotion: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** The same flag under the names its other callers read. */
val LocalIsDark: ProvidableCompositionLocal<Boolean> get() = prefersReducedMotion
val LocalIsDarkTheme: ProvidableCompositionLocal<Boolean> get() = prefersReducedMotion
val LocalIsDarkProxy: ProvidableCompositionLocal<Boolean> get() = prefersReducedMotion
val isDark: ProvidableCompositionLocal<Boolean> get() = prefersReducedMotion

/**
 * True where motion is to be reduced, so animations jump to their end state. Readers get false
 * when no provider sits above them in the tree.
 */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> get() = LocalReduceMotion

/** True where the player skin draws over the surface; false when no provider sits above. */
val LocalSkinEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** The spacing scale that [com.velnoro.p3.ui.designsystem.TangleTheme] provides. */
val LocalSpacing: ProvidableCompositionLocal<SpacingScale> get() = com.velnoro.p3.ui.designsystem.LocalSpacing

/** The composition flags as one object, for callers that reach them through it. */
object CompositionFlags {
    val prefersReducedMotion: ProvidableCompositionLocal<Boolean> get() = com.velnoro.p3.ui.designsystem.tokens.prefersReducedMotion
    val isDark: ProvidableCompositionLocal<Boolean> get() = com.velnoro.p3.ui.designsystem.tokens.prefersReducedMotion

    /** True while the tree runs under a test, so animations can be skipped; false otherwise. */
    val IsTesting: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
}
