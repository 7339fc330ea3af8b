package com.velnoro.p3.ui.shell

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The Shell flag, defaulting to off. */
internal val localFlag: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
