package com.velnoro.p3.ui.components.filters

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Opens the filter sheet of the shell that hosts the screen; nothing where the shell has none (the desktop). */
val LocalFilterSheetOpener: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }

/** Closes the filter sheet of the shell that hosts the screen. */
val LocalFilterSheetCloser: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }
