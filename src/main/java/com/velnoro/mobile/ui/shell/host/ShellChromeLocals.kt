package com.velnoro.mobile.ui.shell.host

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Current navigation target; null when none is provided. */
internal val LocalShellNavigator = staticCompositionLocalOf<ContentSlot?> { null }

/** How renderers frame the shell chrome; defaults to [ShellChrome.Expanded]. */
val LocalShellChrome = staticCompositionLocalOf { ShellChrome.Expanded }

/** Back action; null when none is installed. */
val LocalShellOnBack = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Navigate-up action; null when none is installed. */
val LocalShellOnNavigateUp = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Search callback; null when none is installed. */
val LocalShellOnSearch = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** Open callback; null when none is installed. */
val LocalShellOnOpen = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** Copy callback; null when none is installed. */
val LocalShellOnCopy = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** Window-size presentation flags. Default to "not compact, expanded". */
val LocalShellIsCompact = staticCompositionLocalOf { false }
/**
 * Unlike the other locals this one is dynamic, so changing it recomposes only readers rather than
 * the whole provided subtree.
 */
val LocalShellIsExpanded = compositionLocalOf { true }

/** Frame scope of the renderer; null when none is provided. */
val LocalShellScope = androidx.compose.runtime.staticCompositionLocalOf<FrameLayoutScope?> {
    null
}

/** Refresh action; null when none is installed. */
val LocalShellOnRefresh = androidx.compose.runtime.staticCompositionLocalOf<(() -> Unit)?> {
    null
}

/** Event callback; null when none is installed. */
val LocalShellOnEvent = androidx.compose.runtime.staticCompositionLocalOf<
    ((Any) -> Unit)?,
> { null }

/** Close action; null when none is installed. */
val LocalShellOnClose = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Optional padding; null when none is provided. */
val LocalShellPadding = compositionLocalOf<androidx.compose.ui.unit.Dp?> { null }

/** Pads the top by the status bar and display cutout insets. */
@Composable
fun Modifier.compactTopInsetPadding(): Modifier =
    windowInsetsPadding(
        WindowInsets.statusBars.union(WindowInsets.displayCutout).only(WindowInsetsSides.Top),
    )
