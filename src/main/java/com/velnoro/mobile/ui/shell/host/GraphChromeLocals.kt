package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/** The compact shell's chrome, which the library's map shows once it has something to show; null outside it. */
val LocalChromeScope = staticCompositionLocalOf<TimedVisibility?> { null }

/** How much of the bottom the compact sheet covers; the map keeps its content and controls above it. */
val LocalCompactSheetInset = compositionLocalOf { 0.dp }

/** Whether the content is shown inside the mini player. */
val LocalIsInMiniPlayer = staticCompositionLocalOf { false }

/** [LocalShellOnOpen] and [LocalShellOnBack] under the names the library's map reads them by. */
val LocalOnOpen: ProvidableCompositionLocal<((String) -> Unit)?> get() = LocalShellOnOpen
val LocalOnBack: ProvidableCompositionLocal<(() -> Unit)?> get() = LocalShellOnBack
