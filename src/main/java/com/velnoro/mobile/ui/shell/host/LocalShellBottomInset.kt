package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp

/** The space the phone shell's bottom bar takes under a tab's content; null where the shell gives none. */
val LocalShellBottomInset: ProvidableCompositionLocal<Dp?> = compositionLocalOf { null }
