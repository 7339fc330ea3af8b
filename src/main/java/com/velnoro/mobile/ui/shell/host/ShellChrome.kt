package com.velnoro.mobile.ui.shell.host

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier

/** How the shell frames its content: the phone-sized compact chrome or the desktop's expanded one. */
enum class ShellChrome { Compact, Expanded }

/** [LocalShellChrome] under the name the buttons read it by. */
val LocalChromeLocal: ProvidableCompositionLocal<ShellChrome> get() = LocalShellChrome
val ChromeLocal: ProvidableCompositionLocal<ShellChrome> get() = LocalShellChrome

/** The shell frame's root scope, as [LocalShellScope] hands it to renderers. */
typealias FrameLayoutScope = BoxWithConstraintsScope

/** The shell's locals as one object, for callers that reach them through it. */
object ShellChromeLocals {
    val chromeLocal: ProvidableCompositionLocal<ShellChrome> get() = LocalShellChrome
    val chrome: ProvidableCompositionLocal<ShellChrome> get() = LocalShellChrome
    val LocalChrome: ProvidableCompositionLocal<ShellChrome> get() = LocalShellChrome
    val onNavigateUpLocal: ProvidableCompositionLocal<(() -> Unit)?> get() = LocalShellOnNavigateUp

    /** The chrome in effect here; [ShellChrome.Expanded] on the desktop unless a host provides another. */
    val current: ShellChrome
        @Composable get() = LocalShellChrome.current

    @Composable
    fun compactTopInsetPadding(modifier: Modifier): Modifier = modifier.compactTopInsetPadding()
}
